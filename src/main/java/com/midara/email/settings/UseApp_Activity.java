/*
 * Shows a static how-to-use help page in a web view. onCreate sets the layout and title, and every
 * onResume calls LoadData, which looks up the web view, builds the whole HTML page from string
 * resources and loads it. On API 11 and later the options menu turns on the action bar's Up arrow,
 * and choosing it finishes the activity.
 */
package com.midara.email.settings;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.midara.email.R;

public class UseApp_Activity extends Activity {

	/**
	 * Assigned in LoadData rather than onCreate, so it stays null until the first resume.
	 */
	WebView _wvUseApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This layout must contain the view with id wvWebContent, which LoadData looks up.
		setContentView(R.layout.webcontent_activity);
		setTitle(getString(R.string.how_to_use_app));

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to this screen rebuilds the page and reloads it
		// from scratch.
		LoadData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// getActionBar exists only from API 11, so older versions get no Up arrow; returning true
		// still lets the menu be shown.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up closes this screen and returns to whatever activity lies below it on the back
			// stack, rather than navigating to a declared parent.
			finish();
			return true;

		}
		// Any item other than Up goes to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Build the help page from string resources and show it in the web view.
	 */
	private void LoadData() {
		Log.v("", "load use app");

		_wvUseApp = (WebView) findViewById(R.id.wvWebContent);

		// The page is built as a single string and loaded in one call at the end.
		StringBuilder _content = new StringBuilder();

		_content.append("<html xmlns='http://www.w3.org/1999/xhtml'><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' />");
		_content.append("<title>Acme Mail - How to Use This App</title></head>");

		_content.append("<body><div style='font-family: Arial, Helvetica, sans-serif; color:#333333; font-size:1em;'>");

		// The heading reuses the string shown as the activity title.
		_content.append("<p style='color:#0d3265; font-size:1.5em; font-weight:bold;'>" + getString(R.string.how_to_use_app) + "</p>");

		// section 1
		_content.append("<p style='color:#2F89C9; font-size:1.2em;'><b><img src='http://www.acmemail.example/images/iphoneicons/star_full.png' align='absmiddle' style='margin-right:5px;'/>"
				+ getString(R.string.sec1_title) + "</b></p>");

		// Every section follows the same pattern: a heading paragraph with an icon and title, then
		// an ordered list with one li per step, and any note shown in italics after a leading "*".
		_content.append("<ol><li style='margin-bottom:10px;'>" + getString(R.string.sec1_step1) + "");
		_content.append("<br /><i>" + "*" + getString(R.string.sec1_note1) + "</i><br /></li>");
		_content.append("<li style='margin-bottom:10px;'>" + getString(R.string.sec1_step2) + "<br /><i>" + "*" + getString(R.string.sec1_note2) + "</i></li></ol>");

		// section 2
		_content.append("<p style='color:#2F89C9; font-size:1.2em;'><b><img src='http://www.acmemail.example/images/iphoneicons/phone_book_edit.png'  align='absmiddle'  style='margin-right:5px;'/>"
				+ getString(R.string.sec2_title) + "</b></p>");
		_content.append("<ol><li style='margin-bottom:10px;'>" + getString(R.string.sec2_step1) + "<br /></li>");
		_content.append("<li style='margin-bottom:10px;'>" + getString(R.string.sec2_step2) + "</li></ol>");

		// section 3
		_content.append("<p style='color:#2F89C9; font-size:1.2em;'><b><img src='http://www.acmemail.example/images/iphoneicons/mail.png'  align='absmiddle'  style='margin-right:5px;'/>"
				+ getString(R.string.sec3_title) + "</b></p>");
		_content.append("<ol><li style='margin-bottom:10px;'>" + getString(R.string.sec3_step1) + "<br /></li>");
		_content.append("<li style='margin-bottom:10px;'>" + getString(R.string.sec3_step2) + "<br /></li>");
		_content.append("<li style='margin-bottom:10px;'>" + getString(R.string.sec3_step3) + "<br /></li>");
		_content.append("<li style='margin-bottom:10px;'>" + getString(R.string.sec3_step4) + "<br /><i>*" + getString(R.string.sec3_note1) + "</i><br /></li>");
		_content.append("<li style='margin-bottom:10px;'>" + getString(R.string.sec3_step5) + "<br /></li>");
		_content.append("<li style='margin-bottom:10px;'>" + getString(R.string.sec3_step6) + "<br /></li>");
		// Steps 7 and 8 share one list item, and their strings are joined with no separator
		// between them.
		_content.append("<li style='margin-bottom:10px;'>" + getString(R.string.sec3_step7) + getString(R.string.sec3_step8) + "<br /><i>*" + getString(R.string.sec3_note2) + "</i></li></ol>");

		// section 4
		_content.append("<p style='color:#2F89C9; font-size:1.2em;'><b><img src='http://www.acmemail.example/images/iphoneicons/vid.png' align='absmiddle'  style='margin-right:5px;'/>"
				+ getString(R.string.sec4_title) + "</b></p>");
		_content.append("<ol><li style='margin-bottom:10px;'>" + getString(R.string.sec4_step1) + "</li>");
		_content.append("<li style='margin-bottom:10px;'>" + getString(R.string.sec4_step2) + "</li>");
		_content.append("<li style='margin-bottom:10px;'>" + getString(R.string.sec4_step3) + "</li></ol>");

		// section 5
		_content.append("<p style='color:#2F89C9; font-size:1.2em;'><b><img src='http://www.acmemail.example/images/iphoneicons/reports.png'  align='absmiddle' style='margin-right:5px;'/>"
				+ getString(R.string.sec5_title) + "</b></p><ol>");
		// This section's ol is opened in the heading append above, not on this line.
		_content.append("<li style='margin-bottom:10px;'>" + getString(R.string.sec5_step1) + "</li>");
		_content.append("<li style='margin-bottom:10px;'>" + getString(R.string.sec5_step2) + "</li>");
		_content.append("<li style='margin-bottom:10px;'>" + getString(R.string.sec5_step3) + "</li></ol>");

		// content end
		_content.append("</div></body></html>");

		// Resource strings are inserted as they are, so any markup in them is rendered as HTML;
		// the text/html type and UTF-8 encoding match the page's meta charset.
		_wvUseApp.loadDataWithBaseURL("", _content.toString(), "text/html", "UTF-8", "");

	}

}
