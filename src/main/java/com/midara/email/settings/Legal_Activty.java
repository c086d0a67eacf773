/*
 * Shows the legal terms as one long HTML page built from string resources and loaded into the
 * WebView of the shared web content layout. LoadData runs from onResume, so the page and its
 * chrome client are set up again each time the screen returns to the front. The page opens with a
 * title block, then adds sections that each have a grey rounded heading and a smaller body. The
 * action bar home button closes the screen.
 */
package com.midara.email.settings;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.midara.email.R;

/**
 * Activity to display the legal terms through web view
 */
public class Legal_Activty extends Activity{
	/**
	 * Looked up again in each LoadData call rather than kept from onCreate.
	 */
	WebView _wvLegal;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webcontent_activity);
		//Set title for Activity	
		setTitle(getString(R.string.legal));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The layout from onCreate must be set before this, since LoadData finds the WebView in
		// it.
		LoadData();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// getActionBar exists only from Honeycomb on, so up navigation is enabled only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	
	private void LoadData()
	{  
		Log.v("", "load legal");
		_wvLegal = (WebView)findViewById(R.id.wvWebContent);
		// A WebChromeClient with no overrides, assigned again on each resume.
		_wvLegal.setWebChromeClient(new WebChromeClient() {
	    });
		//content to display
		StringBuilder  html = new StringBuilder();
		// user-scalable=yes lets the reader zoom this long text, while initial-scale=1 fits it to
		// the device width.
		html.append("<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=yes\">");
		html.append("<style type=\"text/css\">");
		html.append("html {font-family:Helvetica;padding:10px}").append(".mt20 {margin-top:20px}");
		// info gives each heading a grey rounded box in bold; t2 sets body text to 0.9em, and mt20
		// adds a 20px top margin.
		html.append(".info {-webkit-border-radius:10px;background:#eee;padding:1px 10px;font-size:1em; font-weight:bold;}").append(".t2 {font-size:0.9em}");		
		html.append("</style></head><body>");
		// Title block, then the bold intro paragraphs, each in its own mt20 t2 div.
		html.append("<div class=\"info\">").append(getString(R.string.terms_conditions)).append("</div>");
		html.append("<br/><div><b>").append(getString(R.string.terms_of_use)).append("</b></div>");
		html.append("<div class=\"mt20 t2\"><b>").append(getString(R.string.terms_msg_intro)).append("</b></div>");
		html.append("<div class=\"mt20 t2\">").append(getString(R.string.terms_msg_p1)).append("</div>");
		html.append("<div class=\"mt20 t2\"><b>").append(getString(R.string.terms_msg_p2)).append("</b></div>");
		
		// Every section from here repeats one pattern: two breaks, an info heading, a break, then
		// a t2 div with the body text. Class values are unquoted, which HTML accepts for single
		// words.
		html.append("<br /><br /><div class=info>").append(getString(R.string.description_service)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.description_service_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.intellectual_property)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.intellectual_property_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.license)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.license_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.end_user_obligation)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.end_user_obligation_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.end_user_privacy)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.end_user_privacy_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.end_user_conduct)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.end_user_conduct_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.spamming)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.spamming_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.monitoring)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.monitoring_msg)).append("</div>");

		html.append("<br /><br /><div class=info>").append(getString(R.string.end_user_account_security)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.end_user_account_security_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.unsolicited_submissions)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.unsolicited_submissions_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.user_submitted_content)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.user_submitted_content_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.service_storage_limitations)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.service_storage_limitations_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.prohibited_content)).append("</div><br />");
		// Ten prohibited content parts share one t2 div and are split by breaks, with double
		// breaks after the second through ninth parts.
		html.append("<div class=t2>").append(getString(R.string.prohibited_content_msg1)).append("<br />");
		html.append(getString(R.string.prohibited_content_msg2)).append("<br /><br />");
		html.append(getString(R.string.prohibited_content_msg3)).append("<br /><br />");
		html.append(getString(R.string.prohibited_content_msg4)).append("<br /><br />");
		html.append(getString(R.string.prohibited_content_msg5)).append("<br /><br />");
		html.append(getString(R.string.prohibited_content_msg6)).append("<br /><br />");
		html.append(getString(R.string.prohibited_content_msg7)).append("<br /><br />");
		html.append(getString(R.string.prohibited_content_msg8)).append("<br /><br />");
		html.append(getString(R.string.prohibited_content_msg9)).append("<br /><br />");
		html.append(getString(R.string.prohibited_content_msg10)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.termination)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.termination_msg)).append("</div>");
		
		// The cancellation policy has no info heading; its title sits as plain text at the top of
		// its t2 div, and msg4 follows in a bold mt20 div.
		html.append("<div class=t2><br /><br />").append(getString(R.string.cancellation_policy)).append("<br /><br />");
		html.append(getString(R.string.cancellation_policy_msg1)).append("<br /><br />");
		html.append(getString(R.string.cancellation_policy_msg2)).append("</div>");
		html.append("<div class=\"mt20 t2\"><b>").append(getString(R.string.cancellation_policy_msg4)).append("</b></div>");
		
		// The sections from here to the end use the heading and body pattern again.
		html.append("<br /><br /><div class=info>").append(getString(R.string.disclaimer_warranties)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.disclaimer_warranties_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.diclaimer_liability)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.diclaimer_liability_msg)).append("</div>");
		
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.indemnification)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.indemnification_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.jurisdiction)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.jurisdiction_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.severability)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.severability_msg)).append("</div>");
		
		html.append("<br /><br /><div class=info>").append(getString(R.string.entire_agreement)).append("</div><br />");
		html.append("<div class=t2>").append(getString(R.string.entire_agreement_msg)).append("</div>");
		
		// Ends the body and the page.
		html.append("</div></body></html>");
		
        // Empty base and history URLs; resource text is put in unescaped and decoded as UTF-8
        // text/html.
        _wvLegal.loadDataWithBaseURL("",html.toString(), "text/html", "UTF-8", "");
       
	}
	    
}
