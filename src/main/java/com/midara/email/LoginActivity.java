/*
 * Signs a user in and routes them to the right next screen. Login_Click checks both fields and
 * posts username, password and a fixed device name to logindevice with flag 1. In onTaskComplete,
 * the flag 1 reply is taken as the API token: it is stored with the login name, registered through
 * a silent tokenAdd call, and used to request contact info with flag 2. The flag 2 reply stores
 * the client id in EmailApp.helper, then opens AddressActivity when all four address fields are
 * empty and DashBoardActivity otherwise.
 */
package com.midara.email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.midara.email.classes.APIAsync;
import com.midara.email.classes.APIAsyncSilent;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends Activity implements AsyncTaskCompleteListener
{
	EditText _etUserName,_etPassword;
	/**
	 * 1 while the login request is pending, 2 while the contact-info request is pending.
	 */
	int flag = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		
		setTitle(getResources().getString(R.string.login));
		
		_etUserName = (EditText)findViewById(R.id.etUserName);
		_etPassword = (EditText)findViewById(R.id.etPassword);
		
		// API level 10 and below get the plain password variation, newer ones the web-password
		// variation; in both cases the transformation method masks the characters.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			_etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);	
		}
		else
			_etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
		_etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
	}
	//On Login button click
	public void Login_Click(View v)
	{
		hideKeyboard();
		// The length is not trimmed here, so a name made only of spaces passes and goes to the
		// server.
		if(_etUserName.getText().length() == 0)
		{
			Utils.toastMessage(getApplicationContext(), getResources().getString(R.string.enter_username));
			_etUserName.requestFocus();			
		}
		else if(_etPassword.getText().length() == 0)
		{
			Utils.toastMessage(getApplicationContext(), getResources().getString(R.string.enter_password));
			_etPassword.requestFocus();			
		}
		else
		{
			if(Utils.isNetworkAvailable(LoginActivity.this))
			{
				flag = 1;
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username",_etUserName.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("password",_etPassword.getText().toString()));		
				nameValuePairs.add(new BasicNameValuePair("devicename","android"));				
				new APIAsync(LoginActivity.this, "Authenticating User").execute("logindevice", nameValuePairs);
			}
			else
			{
				Utils.alertMsg(LoginActivity.this, getResources().getString(R.string.no_internet), getResources().getString(R.string.no_internet_details));						
			}
		}
	}
	@Override
	public void onTaskComplete(String result) 
	{
		SharedPreferences prefs;
		Log.d("", "Result received");
		// Any reply containing "error" anywhere counts as a bad login, including the flag 2
		// contact-info reply.
		if(result.contains("error"))
		{
			Utils.toastMessage(LoginActivity.this, getResources().getString(R.string.invalid_username_password));
		}
		else
		{			
			// An empty or whitespace-only reply is treated as a connection failure rather than a
			// token.
			if(result.trim().length() == 0)
			{
				Utils.alertMsg(LoginActivity.this, getResources().getString(R.string.error_connecting), getResources().getString(R.string.could_not_connect_try_again));
			}
			else
			{
				if(flag == 1)
				{
					prefs = getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);
					// Surrounding quotes are stripped, so a reply of "abc" with quotes is stored
					// as abc. Each value is committed separately.
					prefs.edit().putString("API_Token", result.replace("\"", "")).commit();
					prefs.edit().putString("login", _etUserName.getText().toString()).commit();
					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("username",_etUserName.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("password",_etPassword.getText().toString()));		
					nameValuePairs.add(new BasicNameValuePair("token",prefs.getString("API_Token", "")));
					
					new APIAsyncSilent(LoginActivity.this, "").execute("tokenAdd", nameValuePairs);
					
					// flag moves to 2 before the contact request starts, so its reply takes the
					// branch below.
					flag = 2;
					List<NameValuePair> nameValuePairsAddress = new ArrayList<NameValuePair>();
					nameValuePairsAddress.add(new BasicNameValuePair("token",prefs.getString("API_Token", "")));		
					new APIAsync(LoginActivity.this, "Loading...").execute("clientgetcontactinfo", nameValuePairsAddress);
				}
				else if(flag == 2)
				{
					try
					{
						JSONObject objClient = new JSONObject(result);
						EmailApp.helper.setCurrentClientID(objClient.getString("client_id"));
						
						// The literal "(null)" counts as empty, so "(null)" becomes "". The
						// address screen opens only if all four fields end up empty; one filled
						// field is enough to go to the dashboard.
						String zip = objClient.getString("zip").replace("(null)", "");
						String city = objClient.getString("city").replace("(null)", "");
						String state = objClient.getString("state").replace("(null)", "");
						String address = objClient.getString("address").replace("(null)", "");
						
						if(zip.length() == 0 && city.length() == 0 && state.length() == 0 && address.length() == 0)
						{
							Intent intentAddress = new Intent(LoginActivity.this,AddressActivity.class);
							startActivity(intentAddress);
						}
						else
						{
							Intent intentDashboard = new Intent(LoginActivity.this,DashBoardActivity.class);
							startActivity(intentDashboard);
						}
						
					}
					catch(Exception err)
					{
						// A missing key or a reply that is not a JSON object shows an error and
						// leaves the user on this screen.
						err.printStackTrace();
						Utils.alertMsg(LoginActivity.this, "", getResources().getString(R.string.error_fetching_data));
					}
				}
			}		
		}
	}
	public void hideKeyboard() {   
	    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    if(_etUserName.isFocused())
	    	imm.hideSoftInputFromWindow(_etUserName.getWindowToken(), 0);
	    else
	    	imm.hideSoftInputFromWindow(_etPassword.getWindowToken(), 0);
	}	
}
