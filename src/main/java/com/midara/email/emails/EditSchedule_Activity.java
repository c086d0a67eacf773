/*
 * Shows a scheduled email and lets the user reschedule it, preview it or return it to drafts. On
 * create it fetches the email's details (flag 1), shows the schedule date with its zone, and
 * copies the fields into EmailApp.helper for the resend and test screens. Saving as a draft asks
 * for confirmation, then calls an unschedule endpoint (flag 2). On success it restarts the app at
 * the dashboard as a new task.
 */
package com.midara.email.emails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.midara.email.DashBoardActivity;
import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EditSchedule_Activity extends Activity implements AsyncTaskCompleteListener {
	
	SharedPreferences prefs;
	TextView _tvScheduleDate;
	/**
	 * Holds the details reply, and stays null until that reply parses.
	 */
	JSONObject objEmail;
	/**
	 * Holds the details' isResend value. It chooses the unschedule endpoint.
	 */
	String _isResend;
	/**
	 * 0 means no request has been sent, 1 the details request and 2 the unschedule request.
	 */
	int flag = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_edit_activity);
		
		prefs = this.getSharedPreferences("com.midara.email", MODE_PRIVATE);
		
		_tvScheduleDate = (TextView) findViewById(R.id.tvScheduleDate);
		
		Log.v("", "emailid = " + EmailApp.helper.getEmailID());
		
		// Only one details load runs, in onCreate, so returning from Resend_Activity does not
		// refresh the shown date.
		LoadEmailDetails();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				goBack();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return (retValue);
	}
	
	/**
	 * Runs the default back handling and then goBack, which finishes as well.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		goBack();
	}
	
	private void goBack() {
		finish();
	}

	public void Reschedule_Click(View v) {
		Intent intentResend = new Intent(EditSchedule_Activity.this, Resend_Activity.class);
		// Passes the current schedule date on. optString gives "" when the key is absent, and so
		// does a screen whose details have not loaded.
		intentResend.putExtra("scheduleDate", objEmail == null ? "" : objEmail.optString("scheduleDate"));
		startActivity(intentResend);
	} 
	public void SaveDraft_Click(View v) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setCancelable(false);
		ad.setTitle("");
		ad.setMessage(getResources().getString(R.string.confirm_save_draft_msg));
		// The unschedule request is sent only from this confirm button.
		ad.setPositiveButton(R.string.save_as_draft, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Call the api to unschedule
				UnSchedule();
			}
		});

		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		ad.show();
		
	} 
	
	public void Preview_Click(View v) {
		Intent intentSendTest = new Intent(EditSchedule_Activity.this, SendTest_Activity.class);
		startActivity(intentSendTest);
	} 
	
	private void LoadEmailDetails() {
		if(!Utils.isNetworkAvailable(EditSchedule_Activity.this)) {
			Utils.alertMsg(EditSchedule_Activity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));
		} else {
			flag = 1;
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			nameValuePair.add(new BasicNameValuePair("token",prefs.getString("API_Token", "")));
			nameValuePair.add(new BasicNameValuePair("emailID", EmailApp.helper.getEmailID()));
			APIAsync asyncLoadData = new APIAsync(EditSchedule_Activity.this, "Loading...");
			asyncLoadData.execute("emailGetDetailIPhone",nameValuePair);
		}
	} 
	
	private void UnSchedule() {
		if(!Utils.isNetworkAvailable(EditSchedule_Activity.this)) {
			Utils.alertMsg(EditSchedule_Activity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));
		} else {
			flag = 2;
			String method = "emailUnschedule";
			// _isResend is only set once the details have loaded. Resend emails use
			// emailRemoveSchedule, and all others, or any before the details load, use
			// emailUnschedule.
			if("1".equals(_isResend)) {
				method = "emailRemoveSchedule";
			}
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			nameValuePair.add(new BasicNameValuePair("token",prefs.getString("API_Token", "")));
			nameValuePair.add(new BasicNameValuePair("emailID", EmailApp.helper.getEmailID()));
			
			APIAsync asyncUnSchedule = new APIAsync(EditSchedule_Activity.this, "Loading...");
			asyncUnSchedule.execute(method,nameValuePair);
		}
	} 
	
	@Override
	public void onTaskComplete(String result) {
		// Both requests show the same generic message on any reply containing "error.
		if (result.contains("\"error")) {
			Utils.alertMsg(EditSchedule_Activity.this, "", "Error occured while fetching data. Please try again later.");
		} else {
			try {
				if(flag == 1) {
					// Keeps the whole object so Reschedule_Click can pass on its scheduleDate.
					objEmail = new JSONObject(result);
					setTitle(objEmail.getString("emailName"));
					 _isResend = objEmail.getString("isResend");
					 Log.v("", "isresnd = " + _isResend);
					// The date and zone are joined by a single space.
					_tvScheduleDate.setText(objEmail.getString("scheduleDate") + " " + objEmail.getString("zone"));
					// Save all details
					EmailApp.helper.setFromEmail(objEmail.getString("fromEmail"));
					EmailApp.helper.setReplyEmail(objEmail.getString("replyEmail"));
					EmailApp.helper.setFromName(objEmail.getString("fromName"));
					EmailApp.helper.setEmailContent(objEmail.getString("templateContent"));
					EmailApp.helper.setSubject(objEmail.getString("subject"));
					EmailApp.helper.setEmailName(objEmail.getString("emailName"));
					EmailApp.helper.setToListID(objEmail.getString("toListID"));
					EmailApp.helper.setToListName(objEmail.getString("toListName"));
					 
				} else if(flag == 2){
					Log.v("", "unschedule result >> " + result);
					Intent saveIntent = new Intent(EditSchedule_Activity.this, DashBoardActivity.class);
					// NEW_TASK together with CLEAR_TASK leaves the dashboard as the only screen,
					// so back cannot return to this unscheduled email.
					saveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(saveIntent);
					finish();
				}
				
			} catch (Exception e) {
				// In the details case, fields copied before the missing key keep their new values.
				Utils.alertMsg(EditSchedule_Activity.this, "", getString(R.string.error_fetching_data));
			}
		}
	}

}
