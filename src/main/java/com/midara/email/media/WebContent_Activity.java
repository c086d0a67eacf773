/*
 * Plays a video from the videoSrc extra in a WebView iframe and, when opened from YoutubeList,
 * offers an add action. onCreate reads the extras and calls LoadUrl to build and load the player
 * page. The add item wraps the videoCode extra in an embed snippet and sends it through APIAsync.
 * The reply comes back to onTaskComplete, which finishes with RESULT_OK unless the save failed.
 */
package com.midara.email.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WebContent_Activity extends Activity implements AsyncTaskCompleteListener {

	WebView _wvWebContent;

	/**
	 * Both are read through getExtras() with no null check, so the starting intent must carry
	 * extras.
	 */
	String _VideoCode, _VideoSrc;
	SharedPreferences prefs;

	/**
	 * Stays null unless the parentActivity extra is given, and only the value YoutubeList shows
	 * the add action.
	 */
	String _parentActivity;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {
			// requestWindowFeature must run before setContentView. Any failure is swallowed, and
			// the page still loads without the progress bar.
			requestWindowFeature(Window.FEATURE_PROGRESS);
			setProgressBarVisibility(true);
		} catch (Exception e) {
		}

		setContentView(R.layout.webcontent_activity);

		prefs = this.getSharedPreferences("com.midara.email",
				Context.MODE_PRIVATE);

		_VideoCode = getIntent().getExtras().getString("videoCode");

		_VideoSrc = getIntent().getExtras().getString("videoSrc");

		if (getIntent().hasExtra("parentActivity")) {
			_parentActivity = getIntent().getExtras().getString(
					"parentActivity");
		}

		this.LoadUrl();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// load option menu for listpage
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();

		// checking for sdk version..if h/c then only show action bar
		if ("YoutubeList".equals(_parentActivity)) {
			inflater.inflate(R.menu.add_menu, menu);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		return true;
	}

	// function to call each menu item on click
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_add:
			AddVideo();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Loads _VideoCode as the body of a minimal UTF-8 HTML page. Its client returns true for every
	 * link, so the WebView never navigates away.
	 */
	private void loadContent() {

		String htmlPre = "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\"></head><body>";
		String htmlCode = _VideoCode;
		String htmlPost = "</body></html>";

		_wvWebContent = (WebView) findViewById(R.id.wvWebContent);

		_wvWebContent.setWebViewClient(new WebViewClient() {
			// Override page so it's load on my view only
			public boolean shouldOverrideUrlLoading(WebView wView, String url) {

				wView.setWebChromeClient(new WebChromeClient());

				return true;
			}
		});

		_wvWebContent.getSettings().setAllowFileAccess(true);
		_wvWebContent.setHorizontalScrollBarEnabled(false);
		_wvWebContent.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		System.out.println(htmlPre + htmlCode + htmlPost);

		_wvWebContent.loadDataWithBaseURL("", htmlPre + htmlCode + htmlPost,
				"text/html", "UTF-8", null);
	}

	// Enable JavaScript
	@SuppressLint("SetJavaScriptEnabled")
	private void LoadUrl() {
		try {

			Log.v("", "load url");

			_wvWebContent = (WebView) findViewById(R.id.wvWebContent);

			Log.i("Video Code", _VideoCode);

			_wvWebContent.getSettings().setJavaScriptEnabled(true);
			_wvWebContent.getSettings().setPluginState(WebSettings.PluginState.ON);

			_wvWebContent.getSettings().setUserAgentString("0");

			_wvWebContent.setWebChromeClient(new WebChromeClient() {

				public void onProgressChanged(WebView view, int progress) {

					WebContent_Activity.this.setTitle("Loading...");
					// The page reports progress from 0 to 100, while the window progress bar runs
					// from 0 to 10000, hence the factor of 100. At 100 the title goes back to the
					// app name.
					WebContent_Activity.this.setProgress(progress * 100);

					if (progress == 100) {
						WebContent_Activity.this.setTitle(R.string.app_name);
					}
				}

			});

			String html = "<iframe class=\"youtube-player\" "
					+ "style=\"border: 0; width: 100%; height: 60%;"
					+ "padding:0px; margin:0px\" " + "id=\"ytplayer\" "
					+ "type=\"text/html\" " + "src=\"" + TextUtils.htmlEncode(_VideoSrc)
					+ "?fs=0\" " + "frameborder=\"0\" "
					+ "allowfullscreen autobuffer controls "
					+ "onclick=\"this.play()\">\n" + "</iframe>\n";

			Log.d("YT HTML", html);

			_wvWebContent.loadDataWithBaseURL("", html,
					"text/html", "UTF-8", "");

		} catch (Exception e) {
		}
	}

	// Saves the YouTube video as a Flash embed
	private void AddVideo() {

		// Puts _VideoCode into a /v/...?fs=1 URL, the same shape VideoList_Activity rewrites to
		// /embed/ before playing. That URL fills all three %s slots of the object and embed
		// snippet.
		String FlashVar = String.format("http://www.youtube.com/v/%s?fs=1",
				_VideoCode);

		String ytUrl = String
				.format("<object type=\"application/x-shockwave-flash\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=9,0,0,0\" data=\"%s\"><param name=movie value=\"%s\">"
						+ "<embed src=\"%s\" type=\"application/x-shockwave-flash\" pluginspace=\"http://www.macromedia.com/go/getflashplayer\" WIDTH=\"230\" HEIGHT=\"186\"></embed></object>",
						FlashVar, FlashVar, FlashVar);

		if (Utils.isNetworkAvailable(WebContent_Activity.this)) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token", prefs
					.getString("API_Token", "")));
			nameValuePairs.add(new BasicNameValuePair("videoDetail[video_embed]",
					ytUrl));
			new APIAsync(WebContent_Activity.this, "Loading...").execute(
					"videoCreate", nameValuePairs);
		} else {
			Utils.alertMsg(this, getString(R.string.no_internet),
					getString(R.string.no_internet_details));
		}
	}

	@Override
	public void onTaskComplete(String result) {

		// An empty or "false" reply means the save failed, and only a toast is shown. Any other
		// reply counts as success and returns RESULT_OK with an empty intent to the caller.
		if (result.length() == 0 || result.equals("false")) {

			Utils.toastMessage(this, getString(R.string.save_video_err_msg));
		} else {

			// save successful,go back to list page

			// initialize a intent and set information into it
			Intent intent = new Intent();

			// set result to intent holding bundled data
			setResult(RESULT_OK, intent);

			// destroy the current activity
			finish();

		}

	}
}
