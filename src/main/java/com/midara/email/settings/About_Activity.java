/*
 * Shows the about text as a small HTML page built from string resources and loaded into the
 * WebView of the shared web content layout. LoadData runs from onResume, so the page is rebuilt
 * each time the screen returns to the front. The action bar home button closes it.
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

/**
 * Activity to display the about text through web view
 */
public class About_Activity extends Activity{
	WebView _wvAbout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webcontent_activity);
		//Set title for Activity	
		setTitle(getString(R.string.about_midara));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, after onCreate has set the layout LoadData looks up.
		LoadData();	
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
		Log.v("", "load use app");
		// Found in webcontent_activity, so this needs setContentView from onCreate first.
		_wvAbout = (WebView)findViewById(R.id.wvWebContent);
		//content to display
		StringBuilder  html = new StringBuilder();
		html.append("<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">");
		html.append("<style type=\"text/css\">");
		html.append("html {font-family:Helvetica;padding:10px} ul{margin-left:1em; padding-left:0px;} li{margin:0px; padding:0px;}");
		html.append(".mt20 {margin-top:20px} ").append(".info {-webkit-border-radius:10px;background:#eee;padding:1px 10px;font-size:1em; font-weight:bold;}");
		html.append(".t1 {font-size:0.9em; color:#1B5680;}").append(" .t2 {font-size:0.8em}");
		html.append("</style></head><body>");
		// Resource text goes in unescaped, so any markup in these strings renders as HTML.
		html.append("<div class=\"info\">").append(getString(R.string.about_midara)).append("</div>");
		html.append("<br/><div class=\"t2\">").append(getString(R.string.about_msg1)).append("</div> <br/>");
		html.append("<div class=\"t2\">").append(getString(R.string.about_msg2)).append("</div> ");
				
		html.append("</body></html>");
		
        // Empty base and history URLs; the page is decoded as UTF-8 text/html.
        _wvAbout.loadDataWithBaseURL("",html.toString(), "text/html", "UTF-8", "");
       
	}
	    
}
