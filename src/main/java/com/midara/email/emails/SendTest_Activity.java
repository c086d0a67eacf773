/*
 * Previews the email being composed and sends it as a test to an address typed on this screen,
 * using the draft fields held in EmailApp.helper. Sending first validates those fields, then picks
 * an unused email name by asking the API. Back on the UI thread, it either deletes the existing
 * draft or creates a new one. onTaskComplete drives the rest: flag 2 means the delete finished and
 * starts the create, flag 1 means the create finished and starts the test send, and flag 3 reports
 * that send's outcome. emailName, prefs and flag carry state between these steps.
 */
package com.midara.email.emails;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.BMEAPI;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.Utils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendTest_Activity extends Activity implements AsyncTaskCompleteListener {

	//shared prefrence
	SharedPreferences prefs;
	
	//form fields values
	EditText _etTestEmail;
	WebView _wvPreviewEmail;
	/**
	 * 1 while a create is pending, 2 while a delete is pending, 3 while the test send is pending.
	 */
	int flag = 1;
	/**
	 * Set by the name check in sendTest and used by both create requests, including the one sent
	 * after a delete.
	 */
	String emailName = "";
	List<NameValuePair> nameValuePairs1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendtest_activity);
		setTitle(getString(R.string.send_test));
		
		_etTestEmail = (EditText)findViewById(R.id.etTestEmail);
		_wvPreviewEmail = (WebView)findViewById(R.id.wvPreviewEmail);
		// The test address starts as the draft's from address; the preview is drawn once here and
		// not redrawn later.
		_etTestEmail.setText(EmailApp.helper.getFromEmail());
		renderPreview();
	}
	@Override  
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send_mail_menu, menu);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ActionBar ab = getActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
		}
		  
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue = true; 
	   
		switch (item.getItemId())
		{
	    	case android.R.id.home:
	    		finish();
	    		break;
		    // action_send comes from send_mail_menu; retValue stays true for it and for home.
		    case R.id.action_send:
		    	Log.d("", "Send test mail");
		    	sendTest();
		    	break;
    	
    		default:
    			retValue = super.onOptionsItemSelected(item);
	    }
		return retValue;
	}
	
	/**
	 * Checks in a fixed order (from name, to list, subject, content, test address) and shows a
	 * toast only for the first one missing; a to list id of "0" counts as no list.
	 */
	private Boolean validateEmail() {
		
		String test;
		
		if (EmailApp.helper.getFromName().equals(""))
		{
			Utils.toastMessage(this, getString(R.string.from_name_error_msg));
			return false;
		}
		else {
			test = EmailApp.helper.getToListID();
			if (test.equals("") || test.equals("0"))
			{
				Utils.toastMessage(this, getString(R.string.to_list_error_msg));
				return false;
			}
			else {
				if (EmailApp.helper.getSubject().equals(""))
				{
					Utils.toastMessage(this, getString(R.string.subject_error_msg));
					return false;
				}
				else {
					if (EmailApp.helper.getEmailContent().equals(""))
					{
						Utils.toastMessage(this, getString(R.string.send_message_error_msg));
						return false;
					}
					else {
						if (_etTestEmail.getText().toString().equals(""))
						{
							Utils.toastMessage(this, getString(R.string.email_address_error_msg));
							return false;
						} 
					}
				}
			}
		}
		return true;
	}
	
	private void sendTest() 
	{
		
		if (validateEmail())
		{
			
			// prefs is first assigned here, before any request whose reply reaches onTaskComplete,
			// which reads the token from it.
			prefs = getSharedPreferences("com.midara.email", MODE_PRIVATE);
			// The name check runs on a worker thread; the delete or create request then starts on
			// the UI thread.
			new Thread(new Runnable() {
				public void run() {
			int emailNameOk = 0;
			//1st check email name
			SimpleDateFormat sdformat = new SimpleDateFormat("MMM dd yyy");
			sdformat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Loops until emailCheckName, asked with emailID 0, answers 1 once carriage returns
			// are stripped; each pass draws a new random number. Any exception also ends the loop,
			// keeping the last generated name.
			while (emailNameOk == 0)
			{
				Random r = new Random();
				int randomIndex = r.nextInt(1000) + 1;
				
				emailName = String.format("%s Andriod Email %d", 
						sdformat.format(new Date()),
						randomIndex);				
		 
				try {
				String urlparams = "token=" + URLEncoder.encode(prefs.getString("API_Token", ""), "UTF-8");
				urlparams += "&emailID=" + URLEncoder.encode("0", "UTF-8");
				urlparams += "&emailName=" + URLEncoder.encode(emailName, "UTF-8");
	            String reponsemsg = BMEAPI.excutePost("emailCheckName", urlparams);
	            if (reponsemsg.replace("\r", "").equals("1"))
	            	emailNameOk = 1;
				} catch (Exception ex) {
					emailNameOk = 1;
					Log.v("", "error = " + ex.getMessage());
					ex.printStackTrace();
				}
				
			}
		
			runOnUiThread(new Runnable() {
				public void run() {
			try {
				
				//at first check if a local email id is set and perform the cleanup if email is already draft
				String email = EmailApp.helper.getEmailID();
				// A non-empty current id means a draft already exists; it is deleted first and
				// onTaskComplete then creates the new one, so this branch returns without
				// creating.
				if (!email.equals(""))
				{
					flag = 2;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
					nameValuePairs.add(new BasicNameValuePair("emailID", email));
					
					new APIAsync(SendTest_Activity.this, "Loadidng...").execute("emailDelete", nameValuePairs);
					return;
				}
				else {

					flag = 1;
					// Line breaks become <br /> because the content is sent as HTML template
					// content.
					String emailContent = EmailApp.helper.getEmailContent().replace("\n","<br />");
					
					// The same parameters are built again in onTaskComplete for the create that
					// follows a delete, so the two lists must be kept alike.
					nameValuePairs1 = new ArrayList<NameValuePair>();
					nameValuePairs1.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
					nameValuePairs1.add(new BasicNameValuePair("emaildetails[fromemail]", EmailApp.helper.getFromEmail()));
					nameValuePairs1.add(new BasicNameValuePair("emaildetails[fromname]", EmailApp.helper.getFromName()));
					nameValuePairs1.add(new BasicNameValuePair("emaildetails[emailname]", emailName));
					nameValuePairs1.add(new BasicNameValuePair("emaildetails[replyemail]", EmailApp.helper.getReplyEmail()));
					nameValuePairs1.add(new BasicNameValuePair("emaildetails[subject]", EmailApp.helper.getSubject()));
					nameValuePairs1.add(new BasicNameValuePair("emaildetails[templateContent]", emailContent));
					nameValuePairs1.add(new BasicNameValuePair("emaildetails[tolistid]", EmailApp.helper.getToListID()));
					nameValuePairs1.add(new BasicNameValuePair("emaildetails[webpageversion]", "true"));
					nameValuePairs1.add(new BasicNameValuePair("emaildetails[scheduledate]", ""));
					nameValuePairs1.add(new BasicNameValuePair("emaildetails[version]", "3"));
					
					// The reply to this create reaches onTaskComplete with flag 1.
					new APIAsync(SendTest_Activity.this, "Loading...").execute("emailcreate", nameValuePairs1);
				}
			} catch (Exception ex) {
				
			}
				}
			});
				}
			}).start();
			
		}

	}
	
	private void strtest() {
		String emailcontent = EmailApp.helper.getEmailContent().toString();
		String videolink = "[VideoLink:";
		int s = emailcontent.indexOf(videolink);
		
		int lenv = videolink.length();
		String ss = emailcontent.substring(s + lenv);
		String vid = ss.split(" ")[0];
		Log.v("", "content >> " + emailcontent);
		Log.v("", "index of videolink = " + String.valueOf(s));
		Log.v("", "substring1 = " + ss);
		Log.v("", "split string = " + vid);
		int e = emailcontent.indexOf("[V");
		
	}
	
	/**
	 * Swaps a [VideoLink: tag for an img tag built from the client id and the video id, then puts
	 * a header table after <body>. Example: content "Hi [VideoLink:42 x] bye" gives vid 42, start
	 * at the [V, end at the first ] after it, and the whole "[VideoLink:42 x]" is replaced.
	 */
	private void renderPreview() {
		String emailcontent = EmailApp.helper.getEmailContent();
		String str2Repl = "";
		int start = 0;
		int end = 0;
		
		//check for existence of video link
		if (EmailApp.helper.getEmailContent().contains("[VideoLink:"))
		{
			String videolink = "[VideoLink:";
			int lenv = videolink.length();
			int s = emailcontent.indexOf(videolink);
			
			String ss = emailcontent.substring(s + lenv);
			// The video id is the text after the tag up to the first space.
			String vid = ss.split(" ")[0];
			
			videolink = String.format("<img id=img1 src=\"http://images.midara.com/client%s/"
							+ "video_%s.jpg\" vid=%s >", EmailApp.helper.getCurrentClientID(), vid, vid);
			Log.v("", " vid = " + vid);
			Log.v("", "video link = " + videolink);
			
			start = emailcontent.indexOf("[V");
			String substring = emailcontent.substring(start);
			// end is -1 when no ] follows, which makes str2Repl empty and skips the replace below.
			end = substring.indexOf("]");
			str2Repl = substring.substring(0, end + 1);
			
			//now finally replace, when the tag is closed
			if (end >= 0)
				emailcontent = emailcontent.replace(str2Repl, videolink);
		}
		
		
		
		// The header shows the draft's from name, to list name and subject.
		String content = "<body>" 
			+ "<div style=\"-webkit-border-radius:10px;background:#eee;padding:1px 10px;font-size:1em\">"
			+ "<table cellspacing=0 cellpadding=5 border=0 style=\"font-size:1.2em;\" width=\"100%\">"
			+ "<tr><td width=\"20%\" align=\"left\"><b style=\"font-size:1em\">From Name</b></td><td align=\"left\">"
			+ EmailApp.helper.getFromName()
			+ "</td></tr>"
			+ "<tr><td><b style=\"font-size:1em\" align=\"left\">To List</b></td><td align=\"left\">"
			+ EmailApp.helper.getToListName()
			+ "</td></tr>"
			+ "<tr><td><b style=\"font-size:1em\" align=\"left\">Subject</b></td><td align=\"left\">"
			+ EmailApp.helper.getSubject()
			+ "</td></tr></table></div><br />";
		
		// Every <body> in the content receives the header; content without that tag shows no
		// header.
		content = ("" + emailcontent).replace("<body>", content);
		_wvPreviewEmail.getSettings().setLoadWithOverviewMode(true);  
		_wvPreviewEmail.getSettings().setUseWideViewPort(true); 
		
		// With a null base URL, relative links in the content have no base to resolve against.
		_wvPreviewEmail.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		Log.v("", "start = " + String.valueOf(start) + " end = " + String.valueOf(end));
		Log.v("", " replace string = " + str2Repl);
	}
	
	@Override
	public void onTaskComplete(String result) {
		// The create reply is the new email's id. It becomes the current email, which the test send
		// names.
		if (flag == 1)
		{
			// Quotes and surrounding whitespace are stripped, so a reply of "123" in quotes stores
			// 123.
			EmailApp.helper.setEmailID(result.replace("\"", "").trim());
			flag = 3;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
			nameValuePairs.add(new BasicNameValuePair("emailID", EmailApp.helper.getEmailID()));
			nameValuePairs.add(new BasicNameValuePair("testEmail", _etTestEmail.getText().toString()));
			// The test goes to the address in the field when this reply arrives, not when Send was
			// pressed.
			new APIAsync(this, "Loading...").execute("emailsendtest", nameValuePairs);			
		} else if (flag == 2) {
			// After a delete, the same create is sent as in sendTest, using the name chosen there.
			flag = 1;
			String emailContent = EmailApp.helper.getEmailContent().replace("\n","<br />");
			
			nameValuePairs1 = new ArrayList<NameValuePair>();
			nameValuePairs1.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
			nameValuePairs1.add(new BasicNameValuePair("emaildetails[fromemail]", EmailApp.helper.getFromEmail()));
			nameValuePairs1.add(new BasicNameValuePair("emaildetails[fromname]", EmailApp.helper.getFromName()));
			nameValuePairs1.add(new BasicNameValuePair("emaildetails[emailname]", emailName));
			nameValuePairs1.add(new BasicNameValuePair("emaildetails[replyemail]", EmailApp.helper.getReplyEmail()));
			nameValuePairs1.add(new BasicNameValuePair("emaildetails[subject]", EmailApp.helper.getSubject()));
			nameValuePairs1.add(new BasicNameValuePair("emaildetails[templateContent]", emailContent));
			nameValuePairs1.add(new BasicNameValuePair("emaildetails[tolistid]", EmailApp.helper.getToListID()));
			nameValuePairs1.add(new BasicNameValuePair("emaildetails[webpageversion]", "true"));
			nameValuePairs1.add(new BasicNameValuePair("emaildetails[scheduledate]", ""));
			nameValuePairs1.add(new BasicNameValuePair("emaildetails[version]", "3"));
			
			new APIAsync(this, "Loading...").execute("emailcreate", nameValuePairs1);
		} 
		else if (flag == 3) 
		{
			// Only the last step's reply is checked for errors. The server's "error" text is
			// shown, and if the reply does not parse, a general error.
			if (result.contains("\"error"))
			{
				try {
					JSONObject obj = new JSONObject(result);
					Utils.alertMsg(this, getString(R.string.failure), obj.getString("error"));
				} catch(Exception ex) {
					Utils.alertMsg(this, getString(R.string.failure), getString(R.string.error_fetching_data));
				}
			}
			else {
				Utils.alertMsg(this, getString(R.string.done), getString(R.string.test_sent_msg));
			}
			
		}
	}
}
