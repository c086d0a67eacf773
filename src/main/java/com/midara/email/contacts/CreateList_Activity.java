/*
 * Form for creating a new contact list. It checks the entered name, sends a listCreatelang request
 * with the stored token, the name and a fixed language, and closes itself once the reply holds no
 * error.
 */
package com.midara.email.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreateList_Activity extends Activity implements
		AsyncTaskCompleteListener {

	SharedPreferences prefs;
	EditText _etListName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createlist_activity);

		setTitle(getString(R.string.create_new_list));
		prefs = getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);
		_etListName = (EditText) findViewById(R.id.etListName);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    super.onCreateOptionsMenu(menu);
	 
	    // The up arrow in the action bar exists only from API 11; pressing it finishes the
	    // activity.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
	    return true;
  }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    boolean ret;

	    switch (item.getItemId()) 
	    {
	    case android.R.id.home:
	        finish();
	        ret = true;
	        break;

	    default:
	        ret = super.onOptionsItemSelected(item);
	        break;
	    }
	    return ret;
	}

	/**
	 * Checks in order: a name that is blank after trimming gives error1, and a name containing "&"
	 * gives error2. Otherwise the request is sent, e.g. " a&b " gives error2.
	 */
	public void Create_Click(View v) {
		if (_etListName.getText().toString().trim().equals("")) {
			Utils.toastMessage(getApplicationContext(),
					getString(R.string.create_list_error1));
		} else if (_etListName.getText().toString().trim().length() > 0
				&& _etListName.getText().toString().contains("&")) {
			Utils.toastMessage(getApplicationContext(),
					getString(R.string.create_list_error2));
		} else {

			// Do AsyncTask
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token", prefs.getString(
					"API_Token", "")));
			// The name is sent as typed, surrounding spaces included, while the checks above use
			// the trimmed text.
			nameValuePairs
					.add(new BasicNameValuePair("listName", _etListName
							.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("language", "english"));
			new APIAsync(this, "Loading..").execute("listCreatelang",
					nameValuePairs);
		}
	}

	@Override
	public void onTaskComplete(String result) {
		// Any reply containing "error shows the fixed create_list_error3 message rather than the
		// server's text; the form stays open so the user can try again.
		if (result.contains("\"error")) {
			Utils.alertMsg(this, "", getString(R.string.create_list_error3));
		} else {
			finish();
		}

	}
}
