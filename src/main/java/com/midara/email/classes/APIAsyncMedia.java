/*
 * Sends a BMEAPI post_media request in the background while a non-cancelable progress dialog shows
 * the caller's message, then passes the returned string to a listener. Both constructors build the
 * dialog up front. The Activity one casts the activity to AsyncTaskCompleteListener, the
 * FragmentActivity one takes a FragmentCallback, and a non-null factivity routes the result to the
 * latter.
 */
package com.midara.email.classes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;

public class APIAsyncMedia extends AsyncTask<Object,Void,String>{

	FragmentActivity factivity;
	FragmentCallback fcallback;
	Activity activity;
	AsyncTaskCompleteListener callback;
	private ProgressDialog dialog;
	String _message = "Loading...";
	
	public APIAsyncMedia(Activity act, String message){
		activity = act;
		callback = (AsyncTaskCompleteListener) act;
		_message = message;
		dialog = new ProgressDialog(activity);
	}
	
	public APIAsyncMedia(FragmentActivity fact, String message,FragmentCallback fcallback){
		factivity = fact;
		this.fcallback = fcallback;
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
		
		String jsonString = apiObj.post_media(method, nameValuePairs);
		
		Log.v("API - JSON", jsonString);

		return jsonString;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (dialog != null && dialog.isShowing()) {
			// The dialog was made non-cancelable before it was shown and is dismissed here
			// directly.
			dialog.dismiss();
		}
		if(factivity != null){
			fcallback.onTaskComplete(result);
		}else{
			callback.onTaskComplete(result);
		}
	}

}
