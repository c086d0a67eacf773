/*
 * Callback a fragment or other object implements to receive an API task's result.
 */
package com.midara.email.classes;

public interface FragmentCallback {
	public void onTaskComplete(String result);
}
