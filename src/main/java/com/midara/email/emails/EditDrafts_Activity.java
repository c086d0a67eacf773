/*
 * Shows one draft chosen in the drafts list, using the id that list left in EmailApp.helper. Each
 * time the screen starts, it fetches the draft's details (flag 1) and copies them into
 * EmailApp.helper, where the compose, resend and test screens read them. It enables Edit only for
 * certain drafts, then fetches the lists the draft is addressed to (flag 2). Leaving through Up
 * clears those shared fields before finishing.
 */
package com.midara.email.emails;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EditDrafts_Activity extends Activity implements AsyncTaskCompleteListener {
	
	SharedPreferences prefs;
	Button _btnEdit;
	/**
	 * 1 means the details request and 2 the recipient-lists request. onTaskComplete reads it to
	 * decide how to parse the reply.
	 */
	int flag = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drafts_edit_activity);
		// Uses the name set by the drafts list until the details reply sets it again.
		setTitle(EmailApp.helper.getCurrentEmailName());
		
		prefs = this.getSharedPreferences("com.midara.email", MODE_PRIVATE);
		
		_btnEdit = (Button) findViewById(R.id.btnEdit);
		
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
				goback();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return (retValue);
	}

	/**
	 * The load runs in onStart, so the details are fetched again whenever the screen comes back
	 * into view, for example after returning from compose.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.v("", "Edit Drats - On Start");
		LoadData();
	}
	
	/**
	 * Only the Up button calls this. The system back key finishes without clearing the shared
	 * fields.
	 */
	private void goback() {
		// Reset all the variables
		EmailApp.helper.setFromEmail("");
		EmailApp.helper.setReplyEmail("");
		EmailApp.helper.setFromName("");
		EmailApp.helper.setEmailContent("");
		EmailApp.helper.setSubject("");
		EmailApp.helper.setCurrentEmailName("");
		EmailApp.helper.setToListID("");
		EmailApp.helper.setToListName("");
		EmailApp.helper.setCurrentLinkText("");
		EmailApp.helper.setCurrentLinkURL("");
		EmailApp.helper.setCurrentSelectedLists(null);
		finish();
	}

	public void Edit_Click(View v) {
		Log.v("", "Edit Clicked");
		Intent editIntent = new Intent(EditDrafts_Activity.this, EmailCompose_Activity.class);
		// Opens compose with editFlag 1. Compose works from the helper fields set by the details
		// load.
		editIntent.putExtra("editFlag", 1);
		startActivity(editIntent);
		
	} 
	
	public void Schedule_Click(View v) {
		// Resend and SendTest read the helper fields filled in by the details reply.
		Intent intentResend = new Intent(EditDrafts_Activity.this, Resend_Activity.class);
		startActivity(intentResend);
	} 
	
	public void Preview_Click(View v) {
		Intent intentSendTest = new Intent(EditDrafts_Activity.this, SendTest_Activity.class);
		startActivity(intentSendTest);
	} 
	
	private void LoadData() {
		if(!Utils.isNetworkAvailable(EditDrafts_Activity.this)) {
			Utils.alertMsg(EditDrafts_Activity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));
		} else {
			flag = 1;
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			nameValuePair.add(new BasicNameValuePair("token",prefs.getString("API_Token", "")));
			nameValuePair.add(new BasicNameValuePair("emailID", EmailApp.helper.getEmailID()));
			APIAsync asyncLoadData = new APIAsync(EditDrafts_Activity.this, "Loading...");
			asyncLoadData.execute("emailGetDetailIPhone",nameValuePair);
		}
	}
	
	/**
	 * Called only after the details reply has been parsed, so the two requests never overlap.
	 */
	private void LoadEmailList() {
		if(!Utils.isNetworkAvailable(EditDrafts_Activity.this)) {
			Utils.alertMsg(EditDrafts_Activity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));
		} else {
			flag = 2;
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			nameValuePair.add(new BasicNameValuePair("token",prefs.getString("API_Token", "")));
			nameValuePair.add(new BasicNameValuePair("emailID", EmailApp.helper.getEmailID()));
			APIAsync asyncLoadData = new APIAsync(EditDrafts_Activity.this, "Loading...");
			asyncLoadData.execute("emailGetList",nameValuePair);
		}
	} 
	
	public void onTaskComplete (String result){
		
		// Errors are only logged here, and no alert is shown. Only a reply that is an error object
		// counts, since the draft's own content may hold the text "error in quotes.
		if(result.startsWith("{\"error\"")){
					JSONObject obj = null;
					
					try {
						obj = new JSONObject(result);
						Log.e("", "Error " + obj.getString("error"));
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
		 } else {
			
			if(flag == 1) {
				try {
					JSONObject objEmail = new JSONObject(result); 
					 EmailApp.helper.setFromEmail(objEmail.getString("fromEmail"));
					 EmailApp.helper.setReplyEmail(objEmail.getString("replyEmail"));
					 EmailApp.helper.setFromName(objEmail.getString("fromName"));
					 EmailApp.helper.setEmailContent(objEmail.getString("templateContent"));
					 EmailApp.helper.setSubject(objEmail.getString("subject"));
					 EmailApp.helper.setCurrentEmailName(objEmail.getString("emailName"));
					 EmailApp.helper.setToListID(objEmail.getString("toListID"));
					 EmailApp.helper.setToListName(objEmail.getString("toListName"));
					 EmailApp.helper.setEmailName(objEmail.getString("emailName"));
						
					 String version = objEmail.getString("version");
					 String scheduledate = objEmail.getString("scheduleDate");
						
					 // Edit is enabled only when version is "3", scheduleDate is empty and " tid="
					 // appears after the first character of the content. For example, a draft with
					 // version "3", no schedule and the marker in its content can be edited, while
					 // any draft with a schedule date cannot.
					 int index = EmailApp.helper.getEmailContent().indexOf(" tid=");
					 Log.v("", "index > " + index);
					 if(version.equals("3") && scheduledate.length()==0 && index>0) {
						 _btnEdit.setEnabled(true);
					 } else {
						 _btnEdit.setEnabled(false);
					 }
					 
					 // get the lists the email is sent to
					 LoadEmailList();
					 
				} catch (Exception e) {
					// A missing key stops the copy partway. Fields set before it keep their new
					// values, and the lists are not fetched.
					Utils.alertMsg(EditDrafts_Activity.this, "", getString(R.string.error_fetching_data));
				}
			} else if (flag == 2) {
				try {
					Log.v("EMAIL LIST", result);
					// If the parse fails, the lists stored for the previous draft are left in
					// place.
					ArrayList<JSONObject> arrList = Utils.parse_json(result);

					// An empty result leaves no list selected, whatever an earlier draft had.
					EmailApp.helper.setCurrentSelectedLists(arrList);
				} catch(Exception e) {
				}
			}
		}
	 }
	
}
