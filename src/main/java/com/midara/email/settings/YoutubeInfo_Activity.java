/*
 * Lets the user view and save a YouTube login and password through the app's API. On create, if
 * the network is up, LoadData asks for the stored login. SaveYTInfo validates the fields and sends
 * them, and it is started from the Done key on the password field or from the save menu item. Both
 * requests go through APIAsync, which hands the reply to onTaskComplete, and the flag field tells
 * it which request the reply belongs to.
 */
package com.midara.email.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class YoutubeInfo_Activity extends Activity implements AsyncTaskCompleteListener {

	EditText _etYTPassword;
	EditText _etYtLogin;
	SharedPreferences prefs;
	JSONObject objJson;
	/**
	 * 0 before any request, 1 after LoadData, 2 after SaveYTInfo; only the most recently sent
	 * request is remembered, so onTaskComplete reads every reply by that request kind.
	 */
	int flag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_info_activity);
		setTitle(getString(R.string.youtube_info));
		prefs = getSharedPreferences("com.midara.email", MODE_PRIVATE);

		_etYtLogin = (EditText) findViewById(R.id.etYTUsername);
		_etYTPassword = (EditText) findViewById(R.id.etYTPassword);

		_etYTPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					SaveYTInfo();
				}
				// Returning false leaves the action unconsumed, so the default Done handling still
				// runs after the save starts.
				return false;
			}
		});

		TextView _tvInfo = (TextView) findViewById(R.id.tvInfo);
		// Lets the info text scroll inside its own view.
		_tvInfo.setMovementMethod(new ScrollingMovementMethod());

		// With no network nothing is requested and both fields stay empty.
		if (Utils.isNetworkAvailable(YoutubeInfo_Activity.this)) {
			LoadData();
		} else {
			Utils.alertMsg(YoutubeInfo_Activity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// This menu supplies the action_save item handled below.
		getMenuInflater().inflate(R.menu.save_menu, menu);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;

		// There is no return after starting the save, so the item also goes to the default
		// handling, and that result is returned.
		case R.id.action_save:
			SaveYTInfo();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Request the stored YouTube login from the API.
	 */
	private void LoadData() {
		// Set before the request is sent so the reply is read as load data.
		flag = 1;
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
		new APIAsync(this, "Loading...").execute("clientgetyoutubeinfo", nameValuePair);
	}

	/**
	 * Save the entered YouTube login and password.
	 */
	private void SaveYTInfo() {
		if (Validate()) {
			if (Utils.isNetworkAvailable(YoutubeInfo_Activity.this)) {

				flag = 2;
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				nameValuePair.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
				nameValuePair.add(new BasicNameValuePair("username", _etYtLogin.getText().toString()));
				nameValuePair.add(new BasicNameValuePair("password", _etYTPassword.getText().toString()));

				new APIAsync(this, "Loading...").execute("clientsetyoutubeinfo", nameValuePair);

			} else
				Utils.alertMsg(YoutubeInfo_Activity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));

		}
	}

	/**
	 * Validate input fields.
	 * 
	 * @return true/false.
	 */
	private boolean Validate() {
		// Blank-only input fails here, but SaveYTInfo sends the untrimmed text, so surrounding
		// spaces are kept.
		if (_etYtLogin.getText().toString().trim().length() == 0)
			Utils.alertMsg(this, "", "Enter Login");
		else if (_etYTPassword.getText().toString().trim().length() == 0)
			Utils.alertMsg(this, "", "Enter Pasword");
		else
			return true;

		// Reached only after one of the alerts above has been shown.
		return false;
	}

	@Override
	public void onTaskComplete(String result) {

		try {

			// Stripping CR and LF lets a reply such as "false" followed by a newline still match
			// the checks below.
			result = result.replace("\r", "").replace("\n", "");

			if (!result.contains("\"error") && !result.equals("false")) {
				if (flag == 1) {
					// The load reply must be JSON with "login" and "password". A missing key
					// throws, shows an error, and leaves the fields unchanged.
					objJson = new JSONObject(result);
					_etYtLogin.setText(objJson.getString("login"));
					_etYTPassword.setText(objJson.getString("password"));

				} else if (flag == 2) {
					// Any reply without an error counts as saved; its content is not read. With
					// flag 0 a reply of this kind is ignored.
					Utils.alertMsg(this, getString(R.string.done), getString(R.string.info_saved_msg));
				}

			} else {
				// A bare "false" reply means the login was rejected.
				if (result.equals("false"))
					Utils.alertMsg(this, "", getString(R.string.invalid_username_password));
				else {
					// Any other failure reply must be JSON with an "error" key; if it is not,
					// parsing throws and the general error below is shown.
					objJson = new JSONObject(result);
					Utils.alertMsg(this, "", objJson.getString("error"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.alertMsg(this, "", getString(R.string.error_fetching_data));
		}

	}

}
