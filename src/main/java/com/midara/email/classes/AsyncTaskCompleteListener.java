/*
 * Callback an Activity implements to receive an API task's result string.
 */
package com.midara.email.classes;

public interface AsyncTaskCompleteListener {
	public void onTaskComplete(String result);
}
