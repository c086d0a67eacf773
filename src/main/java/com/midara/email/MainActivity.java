/*
 * Acts as the launch screen and skips login when a token is already stored. onStart either
 * finishes, when DashBoardActivity's back press left the "pressed" marker, or calls checkLogin.
 * checkLogin sends the stored token to clientgetcontactinfo, or reveals the login button when
 * there is none. onTaskComplete shows the button on an error reply; otherwise it parses the record
 * and opens AddressActivity when the address is empty, or DashBoardActivity in every other case.
 */
package com.midara.email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MainActivity extends Activity implements AsyncTaskCompleteListener 
{

	private Button _btnLogin;
	/**
	 * Reset on each reply: 0 routes to the dashboard, 1 to the address screen.
	 */
	int flag = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		_btnLogin = (Button)findViewById(R.id.btnLogin);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything shows an empty options menu.
		return true;
	}
	
	//===== START : On Login Button Clicked
	public void Login_Click(View v)
	{
		Intent intentLogin = new Intent(MainActivity.this,LoginActivity.class);
		startActivity(intentLogin);
	}
	//===== END : On Login Button Clicked
		
	//===== START : To Check whether on already logged in or no	
	public void checkLogin()
	{		
		SharedPreferences prefs = getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);
		Log.d("", "token present = " + (prefs.getString("API_Token", "").length() > 0));
		
		// Whether the token is valid is decided only by the server; an error reply brings the
		// login button back.
		if(prefs.getString("API_Token", "").length() > 0 )
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token",prefs.getString("API_Token", "")));		
			new APIAsync(MainActivity.this, "Loading...").execute("clientgetcontactinfo", nameValuePairs);
		}
		else
		{
			_btnLogin.setVisibility(View.VISIBLE);
		}		
	}
	//===== END : To Check whether on already logged in or no
	public void onWindowFocusChanged(boolean hasFocus){
		Log.d("Main", "On Window Focus");
	}
	
	public void onResume(){
		super.onResume();
		Log.d("Main", "On Resume");
		// Both onResume and onStart clear the marker, so whichever runs first finishes this
		// activity.
		if(EmailApp.helper.getMainBack() != null && EmailApp.helper.getMainBack().equals("pressed")){
    		EmailApp.helper.setMainBack("");
    		finish();
    	}
		
	}
	
	public void onStart(){
		super.onStart();
		Log.d("Main", "On Start");
		boolean ok = false;
    	if(EmailApp.helper.getMainBack() != null && EmailApp.helper.getMainBack().equals("pressed")){
    		EmailApp.helper.setMainBack("");
    		ok = true;
    		finish();
    	}
    	// checkLogin runs on every start, including each return to this screen.
    	if(ok == false)
    		checkLogin();
	}	
	@Override
	public void onTaskComplete(String result) 
	{
		if(result.contains("\"error"))
		{
			_btnLogin.setVisibility(View.VISIBLE);
		}
		else
		{
			// A single object such as {"client_id":"7"} is wrapped to [{"client_id":"7"}] so that
			// parse_json always receives array form.
			if(!result.startsWith("["))
			{
				result = "[" + result + "]";
			}
			flag = 0; 
			ArrayList<JSONObject> arrClient = Utils.parse_json(result);
			
			// An empty list, or an exception while reading fields, leaves flag at 0, so the
			// dashboard opens.
			if(arrClient.size() > 0)
			{
				try
				{
					JSONObject objClient = arrClient.get(0);
					
					EmailApp.helper.setCurrentClientID(objClient.getString("client_id"));
					
					String zip = objClient.getString("zip").replace("(null)", "");
					String city = objClient.getString("city").replace("(null)", "");
					String state = objClient.getString("state").replace("(null)", "");
					String address = objClient.getString("address").replace("(null)", "");
					
					// This uses the same rule as LoginActivity: only when all four fields are
					// empty after removing "(null)" does the address screen open.
					if(zip.length() == 0 && city.length() == 0 && state.length() == 0 && address.length() == 0)
					{
						flag = 1;
					}					
				}
				catch(Exception err)
				{
				}
			}
			
			if(flag == 0)
			{
				Intent intentDashboard = new Intent(MainActivity.this,DashBoardActivity.class);
				startActivity(intentDashboard);
			}
			else if(flag == 1)
			{
				Intent intentAddress = new Intent(MainActivity.this,AddressActivity.class);
				startActivity(intentAddress);
			}			
		}
	}
}
