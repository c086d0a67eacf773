/*
 * Runs one BMEAPI postdata call in the background behind a non-cancelable progress dialog and
 * delivers the returned string to a fragment. The fragment passed to the constructor is also the
 * listener, so it must implement FragmentCallback. The dialog is built at construction from the
 * host activity.
 */
package com.midara.email.classes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;

public class APIAsyncFragment extends AsyncTask<Object,Void,String>{

	FragmentActivity factivity;
	FragmentCallback fcallback;
	Fragment fragment;
	Activity activity;
	private ProgressDialog dialog;
	String _message = "Loading...";
	
	public APIAsyncFragment(FragmentActivity fact, String message, Fragment frag){
		factivity = fact;
		fragment = frag;
		fcallback = (FragmentCallback) frag;
		_message = message;
		dialog = new ProgressDialog(factivity);
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(_message);
        dialog.show();
    }
	
	@Override
	protected String doInBackground(Object... params) {
		BMEAPI apiObj = new BMEAPI();
		String method = (String) params[0];
		List<NameValuePair> nameValuePairs = (List<NameValuePair>) params[1];
		
		String jsonString = apiObj.postdata(method, nameValuePairs);
		
		Log.v("API - JSON", jsonString);

		return jsonString;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (dialog != null && dialog.isShowing()) {
			dialog.setCancelable(true);
			dialog.dismiss();
		}
		// The fragment is notified only when a FragmentActivity was passed to the constructor.
		if(factivity != null){
			fcallback.onTaskComplete(result);
		}
	}
	
	@Override
	protected void onCancelled() {
		// Cancelling closes the dialog without calling the fragment.
		super.onCancelled();
		Log.i("", "Async cancelled");
		if (dialog != null && dialog.isShowing()) {
        	dialog.setCancelable(true);
			dialog.dismiss();
			dialog = null;
		}
	}

}
