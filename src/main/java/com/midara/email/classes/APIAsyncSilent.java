/*
 * Makes one BMEAPI postdata call on a background thread with no progress dialog and no listener
 * callback; the returned string is only written to the verbose log.
 */
package com.midara.email.classes;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;

public class APIAsyncSilent extends AsyncTask<Object,Void,String>{

	FragmentActivity factivity;
	FragmentCallback fcallback;
	Activity activity;
	AsyncTaskCompleteListener callback;
	String _message = "Loading...";
	
	/**
	 * Only the activity and the message are stored; _message is never shown because this task has
	 * no dialog.
	 */
	public APIAsyncSilent(Activity act, String message){
		activity = act;
		_message = message;
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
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
	}

}
