/*
 * Shows the page whose URL arrives in the launching intent's external_url extra, in a WebView
 * zoomed out to fit the screen width.
 */
package com.midara.email.emails;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.midara.email.R;

public class WebUrl_Activity extends Activity {

	String _ExternalUrl;

	SharedPreferences prefs;
	WebView _wvWebContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.webcontent_activity);

		// preference object
		prefs = getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);

		// The launching intent must carry extras; getExtras() returns null when it has none.
		_ExternalUrl = getIntent().getExtras().getString("external_url");
				
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The page loads again on every resume, including the first one after onCreate.
		LoadUrl();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
    	super.onCreateOptionsMenu(menu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			getActionBar().setDisplayHomeAsUpEnabled(true);
	       return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void LoadUrl()
	{
		Log.v("", "load url");
		_wvWebContent = (WebView) findViewById(R.id.wvWebContent);
		
		// Scale 1, together with overview mode and a wide viewport, opens the page zoomed out to
		// its full width.
		_wvWebContent.setInitialScale(1);
		_wvWebContent.getSettings().setLoadWithOverviewMode(true);
		_wvWebContent.getSettings().setUseWideViewPort(true);
		
		Log.i("URL", _ExternalUrl);
		// Default web client
		_wvWebContent.setWebViewClient(new WebViewClient());
		_wvWebContent.loadUrl(_ExternalUrl);
		
	}

}
