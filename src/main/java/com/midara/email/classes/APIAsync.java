/*
 * Runs one BMEAPI postdata call off the UI thread while a non-cancelable progress dialog shows the
 * caller's message, then hands the returned string to a listener. The constructor used picks the
 * listener: the Activity one casts the activity itself to AsyncTaskCompleteListener, and the
 * FragmentActivity one takes an explicit FragmentCallback. Whether factivity is set decides which
 * listener gets the result.
 */
package com.midara.email.classes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;

public class APIAsync extends AsyncTask<Object,Void,String>{

	FragmentActivity factivity;
	FragmentCallback fcallback;
	Activity activity;
	AsyncTaskCompleteListener callback;
	private ProgressDialog dialog;
	String _message = "Loading...";
	
	/**
	 * The activity must implement AsyncTaskCompleteListener or this cast throws
	 * ClassCastException; the dialog for this path is built later, in onPreExecute.
	 */
	public APIAsync(Activity act, String message){
		activity = act;
		callback = (AsyncTaskCompleteListener) act;
		_message = message;
	}
	
	public APIAsync(FragmentActivity fact, String message,FragmentCallback fcallback){
		factivity = fact;
		this.fcallback = fcallback;
		_message = message;
		dialog = new ProgressDialog(factivity);
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        // The fragment constructor already built the dialog from its activity
        if (activity != null) {
            dialog = new ProgressDialog(activity);
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(_message);
        dialog.show();
    }
	
	@Override
	protected String doInBackground(Object... params) {
		BMEAPI apiObj = new BMEAPI();
		String method = (String) params[0];
		byte[] data = null;
		if(params.length == 3){
			data = (byte[]) params[2];
		}
		List<NameValuePair> nameValuePairs = (List<NameValuePair>) params[1];
		
		String jsonString;
		if(params.length == 3){
			jsonString = apiObj.postdata(method, nameValuePairs,data);
		}else{
			jsonString = apiObj.postdata(method, nameValuePairs);
		}
		
		Log.v("API - JSON", jsonString);

		return jsonString;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (dialog != null && dialog.isShowing()) {
        	dialog.setCancelable(true);
			dialog.dismiss();
			dialog = null;
		}
		if(factivity != null){
			fcallback.onTaskComplete(result);
		}else{
			callback.onTaskComplete(result);
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		Log.i("", "Async cancelled");
		if (dialog != null && dialog.isShowing()) {
        	dialog.setCancelable(true);
			dialog.dismiss();
			dialog = null;
		}
	}

}
