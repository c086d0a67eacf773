/*
 * Collects a client's postal address and saves it back with the rest of their contact record.
 * onCreate requests the current contact info using the stored API token, and while flag is 1
 * onTaskComplete keeps the returned JSON in objInfo. Save_Click validates the four address fields,
 * then resends email, names, company and phone from objInfo together with the edited address, with
 * flag set to 2. A non-error reply to that save opens DashBoardActivity. flag is how
 * onTaskComplete tells the two replies apart, so it must be set before each request is started.
 */
package com.midara.email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AddressActivity extends Activity implements AsyncTaskCompleteListener{

	/**
	 * The four address inputs, read by Validate and Save_Click and never filled from objInfo.
	 */
	EditText _etAddress,_etCity,_etState,_etZip;
	SharedPreferences prefs;
	/**
	 * 0 before any request, 1 while the contact load is pending, 2 while the save is pending.
	 */
	int flag = 0;
	/**
	 * Set only by a successful load response. Until then Save_Click throws on objInfo, the catch
	 * shows an error and nothing is sent.
	 */
	JSONObject objInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressdetails_activity);
		
		// This is the same preferences file LoginActivity writes API_Token into.
		prefs = getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);
		_etAddress = (EditText)findViewById(R.id.etAddress);
		_etCity = (EditText)findViewById(R.id.etCity);
		_etState = (EditText)findViewById(R.id.etState);
		_etZip = (EditText)findViewById(R.id.etZip);
		
		// Without network no load is attempted and nothing here retries it later.
		if(Utils.isNetworkAvailable(AddressActivity.this))
		{
			LoadAddressInfo();
		}
		else
		{
			Utils.alertMsg(AddressActivity.this, getResources().getString(R.string.no_internet), getResources().getString(R.string.no_internet_details));
		}
	}
	private void LoadAddressInfo()
	{
		flag = 1;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// If no token was ever stored, an empty token string is sent.
		nameValuePairs.add(new BasicNameValuePair("token",prefs.getString("API_Token", "")));		
		new APIAsync(AddressActivity.this, "Loading...").execute("clientgetcontactinfo", nameValuePairs);
	}
	/**
	 * Checks the fields in order and stops at the first one that is blank after trimming, so a
	 * city of "   " counts as empty; that field gets focus and an alert. The result is true only
	 * when all four hold non-space text.
	 */
	private boolean Validate(){
		boolean retVal = false;
	
		if(_etAddress.getText().toString().trim().length() == 0)
		{
			// Making the field focusable in touch mode lets requestFocus move the cursor there on
			// a touch device.
			_etAddress.setFocusableInTouchMode(true);
			_etAddress.requestFocus();
			Utils.alertMsg(AddressActivity.this, getString(R.string.error), getString(R.string.enter_address_msg));
		}
		else if(_etCity.getText().toString().trim().length() == 0)
		{
			_etCity.setFocusableInTouchMode(true);
			_etCity.requestFocus();
			Utils.alertMsg(AddressActivity.this, getString(R.string.error), getString(R.string.enter_city_msg));
		}
		else if(_etState.getText().toString().trim().length() == 0)
		{
			_etState.setFocusableInTouchMode(true);
			_etState.requestFocus();
			Utils.alertMsg(AddressActivity.this, getString(R.string.error), getString(R.string.enter_state_msg));
		}
		else if(_etZip.getText().toString().trim().length() == 0)
		{
			_etZip.setFocusableInTouchMode(true);
			_etZip.requestFocus();
			Utils.alertMsg(AddressActivity.this, getString(R.string.error), getString(R.string.enter_zip_msg));
		}
		else
			retVal = true;
		return retVal;
	}
	//On save click
	public void Save_Click(View v)
	{
		if(Validate())
		{
			try
			{
				if(Utils.isNetworkAvailable(AddressActivity.this))
				{  
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("token",prefs.getString("API_Token", "")));
					nameValuePairs.add(new BasicNameValuePair("email",objInfo.getString("email")));	
					nameValuePairs.add(new BasicNameValuePair("first_name",objInfo.getString("first_name")));	
					nameValuePairs.add(new BasicNameValuePair("last_name",objInfo.getString("last_name")));
					nameValuePairs.add(new BasicNameValuePair("company",objInfo.getString("company")));
					// The address values are sent as typed, untrimmed, even though Validate
					// trimmed them for its check.
					nameValuePairs.add(new BasicNameValuePair("address",_etAddress.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("city",_etCity.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("state",_etState.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("zip",_etZip.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("phone",objInfo.getString("phone")));
					// flag changes only after every objInfo lookup has succeeded; if one throws,
					// flag keeps its old value and no request goes out.
					flag = 2;
					new APIAsync(AddressActivity.this, "Loading...").execute("clientsetcontactinfo", nameValuePairs);
				}
				else
				{
					Utils.alertMsg(AddressActivity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));						
				}	
			}
			catch(Exception err)
			{
				err.printStackTrace();
				Utils.alertMsg(AddressActivity.this, "", getString(R.string.error_fetching_data));
			}				
		}
	}
	@Override
	public void onTaskComplete(String result) {
		// Any reply containing a quote followed by "error" is treated as a failure whichever
		// request it answers, and the JSON "error" field is shown; if that parse fails, nothing is
		// shown.
		if(result.contains("\"error"))
		{
			try
			{
				JSONObject obj = new JSONObject(result);
				Utils.alertMsg(AddressActivity.this, getString(R.string.failure), obj.getString("error"));
			}
			catch(Exception err)
			{
			}
		}
		else
		{
			try
			{
				// flag 1 stores the contact record, and flag 2 opens the dashboard without
				// finishing this activity.
				if(flag == 1)
				{
					// A reply that is not a JSON object throws here, and objInfo stays unset.
					objInfo = new JSONObject(result);
				}
				else if(flag == 2)
				{
					Intent intentDashboard = new Intent(AddressActivity.this,DashBoardActivity.class);
					startActivity(intentDashboard);
				}				
			}
			catch(Exception err)
			{
				err.printStackTrace();
			}
		}		
	}
}
