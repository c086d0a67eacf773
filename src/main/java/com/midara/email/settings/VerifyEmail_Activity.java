package com.midara.email.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class VerifyEmail_Activity extends Activity implements AsyncTaskCompleteListener {

	ListView _lvVerifyEmail;
	EditText _etEmail;
	JSONObject objJson;
	ArrayList<JSONObject> listEmails;
	SharedPreferences prefs;
	String _email;
	String _login;
	/**
	 * 1 means the last request listed confirmation emails, 2 means it sent a verification link.
	 * One shared callback handles both.
	 */
	int flag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_email_activity);
		setTitle(getString(R.string.verify_email));

		prefs = getSharedPreferences("com.midara.email", MODE_PRIVATE);
		_login = prefs.getString("login", "");

		_etEmail = (EditText) findViewById(R.id.etEmail);

		// Needs _login already read, because the timestamp and counter keys are derived from it.
		setDateCount();

		if (Utils.isNetworkAvailable(VerifyEmail_Activity.this)) {
			LoadData();
		} else
			Utils.alertMsg(VerifyEmail_Activity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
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
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * On click of submit button.
	 */
	public void Send_Click(View v) {
		dismissKeyboard();
		// Only blank or whitespace-only input is rejected. The untrimmed text is sent without any
		// format check.
		if (_etEmail.getText().toString().trim().length() == 0)
			Utils.alertMsg(this, "", "Please enter a valid email address");
		else
			SendVerifyLink(_etEmail.getText().toString());
	}

	/**
	 * Reset the emailed count and store the current time when the stored
	 * time for this login lies on another day than now.
	 */
	private void setDateCount() {
		// Keys per login: "<login>" holds a time in milliseconds and "<login>_COUNT" the number of
		// sent links. A stored 0 means no time is recorded, and then the current time is stored.
		long lDate = prefs.getLong(_login, 0);
		Date curDate = new Date(lDate);
		if (lDate == 0)
			curDate = null;

		Log.d("DEBUG", "date = " + curDate + " l date = " + lDate);
		if (curDate != null) {
			Calendar c = Calendar.getInstance();
			Date now = c.getTime();

			// The count runs for one calendar day: a time stored on another day resets the counter
			// to 0 and stores the current time.
			SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
			if (day.format(curDate).equals(day.format(now))) {
				Log.d("DEBUG", "same dates");
			}

			else {
				prefs.edit().putLong(_login, now.getTime()).commit();
				prefs.edit().putInt(_login + "_COUNT", 0).commit();
			}
		}
		else
			prefs.edit().putLong(_login, new Date().getTime()).commit();

	}

	/**
	 * Send verification mail to the entered email.
	 * 
	 * @param _email
	 *            - email to be verified
	 */
	private void SendVerifyLink(String _email) {
		// The count is checked before the network, so the limit message appears even when offline.
		if (checkCount()) {

			if (Utils.isNetworkAvailable(VerifyEmail_Activity.this)) {

				// The address is kept and flag set to 2 before the request, because onTaskComplete
				// uses both to interpret the reply.
				this._email = _email;
				flag = 2;
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				nameValuePair.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
				nameValuePair.add(new BasicNameValuePair("targetEmailID", _email));
				new APIAsync(this, "Loading...").execute("confirmEmailAdd", nameValuePair);
			} else
				Utils.alertMsg(VerifyEmail_Activity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));
		} else {
			Utils.alertMsg(VerifyEmail_Activity.this, getString(R.string.error), getString(R.string.more_than_5_err_msg));
		}

	}

	/**
	 * Check that the emailed count for this login is at most 5.
	 */
	private boolean checkCount() {
		// The count starts at 0 and passes while it is at most 5. That allows sends at counts 0
		// through 5: six successful sends before the limit message.
		if (prefs.getInt(_login + "_COUNT", 0) <= 5)
			return true;
		else
			return false;

	}

	/**
	 * Request the list of confirmation emails from the API.
	 */
	private void LoadData() {
		flag = 1;
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
		new APIAsync(this, "Loading...").execute("confirmEmailList", nameValuePair);
	}

	/**
	 * Hide the keyboard.
	 */
	private void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Bind the email list to the list view.
	 */
	private void renderList() {
		_lvVerifyEmail = (ListView) findViewById(R.id.lvVerifyEmail);
		ItemsAdapter itemsAdapter = new ItemsAdapter(this.getApplicationContext(), R.layout.list_verifyemail_item, listEmails);
		_lvVerifyEmail.setAdapter(itemsAdapter);

	}

	/**
	 * Class for list adapter.
	 */
	private class ItemsAdapter extends BaseAdapter {
		Context con;
		LayoutInflater vi;
		ArrayList<JSONObject> items;

		public ItemsAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
			this.items = items;
			this.con = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				vi = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_verifyemail_item, null);
			}
			try {
				JSONObject objEmail = items.get(position);
				// The row's tag holds the item's "id".
				v.setTag(objEmail.get("id"));
				final TextView _tvEmail = (TextView) v.findViewById(R.id.tvLabel);
				_tvEmail.setText(objEmail.getString("email"));
				TextView _tvStatus = (TextView) v.findViewById(R.id.tvDetailsLabel);
				ImageView _imgVerified = (ImageView) v.findViewById(R.id.imgStatus);
				ImageButton _ibtnResend = (ImageButton) v.findViewById(R.id.ibtnResend);

				// "confirmed" is compared as text. Any value other than "1" shows the pending
				// state with the resend button.
				if (objEmail.getString("confirmed").equals("1")) {
					_ibtnResend.setVisibility(View.GONE);
					_imgVerified.setVisibility(View.VISIBLE);
					_tvStatus.setText(getString(R.string.verified));
				} else {
					_ibtnResend.setVisibility(View.VISIBLE);
					_imgVerified.setVisibility(View.GONE);
					_tvStatus.setText(getString(R.string.verification_pending_msg));
				}

				_ibtnResend.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissKeyboard();
						// Resend uses the address shown in this row and passes through the same
						// count and network checks.
						SendVerifyLink(_tvEmail.getText().toString());
					}
				});

			} catch (Exception e) {
			}
			return v;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	@Override
	public void onTaskComplete(String result) {

		try {

			// A reply counts as success when it is non-empty and has no "\"error" substring. An
			// empty reply falls to the else branch, where parsing throws and a general error shows.
			if (!result.contains("\"error") && result.length()!=0) {
				

				if (flag == 1) {
					listEmails = Utils.parse_json(result);

					// With an empty list no adapter is set, so any previously bound list stays
					// visible.
					if (listEmails.size() > 0)
						renderList();
				}

				else if (flag == 2) {

					// The send succeeded only if the reply does not contain the address, and only
					// then is the counter raised. Failed sends never count toward the limit.
					if (!result.contains(_email)) {
						Utils.alertMsg(this, getString(R.string.success), getString(R.string.email_sent));
						int cnt = prefs.getInt(_login + "_COUNT", 0);
						cnt++;
						prefs.edit().putInt(_login + "_COUNT", cnt).commit();
					}

					else
						Utils.alertMsg(this, getString(R.string.error), getString(R.string.email_sent_err_msg));

				}

			} else {
				objJson = new JSONObject(result);
				Utils.alertMsg(this, "", objJson.getString("error"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.alertMsg(this, "", getString(R.string.error_fetching_data));
		}

	}

}
