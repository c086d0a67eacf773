/*
 * Lets the user edit a link's display text and target for the email being composed, and returns it
 * to the calling screen as an HTML anchor. onResume fills the fields and radio buttons from the
 * link held in EmailApp.helper. The keyboard Done action, the action bar Up button and Back all go
 * through CheckBeforeFinish. That method either shows an error toast and keeps the screen open, or
 * finishes with RESULT_OK and the extras updateContentType "2" and updateContentData.
 */
package com.midara.email.emails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.midara.email.R;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.Utils;

public class EmailLink_Activity extends Activity 
{	
	/**
	 * The checked radio button decides which prefix CheckBeforeFinish adds to the link on return.
	 */
	RadioButton _rdWebAddress, _rdEmail;
	EditText _etTexttoLink, _etLink;
	SharedPreferences prefs;
	String _curText, _curLink;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emaillink_activity);
		setTitle(getString(R.string.edit_link));
		prefs = this.getSharedPreferences("com.midara.email",Context.MODE_PRIVATE);
		
		_rdWebAddress = (RadioButton) findViewById(R.id.rdWebAddress);
		_rdEmail = (RadioButton) findViewById(R.id.rdEmail);
		_etTexttoLink = (EditText) findViewById(R.id.etTexttoLink);
		_etLink = (EditText) findViewById(R.id.etLink);
				
		// Done on the keyboard runs the same check as Back and Up; returning false still lets the
		// default editor action handling run.
		_etLink.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					CheckBeforeFinish();
				}
				return false;
			}
		});
		
		
		
	}
	
	@Override
	protected void onResume() 
	{
		Log.i("EMAIL_COMPOSE", "ON RESUME");
		super.onResume();
		
		// Reading the helper here rather than in onCreate refills both fields every time the
		// screen comes back to the foreground, replacing whatever was typed.
		_curText = EmailApp.helper.getCurrentLinkText();
		_curLink = EmailApp.helper.getCurrentLinkURL();
		
		
		if ( (_curLink.contains("http://") || _curLink.contains("https://")) )
		{
			_rdWebAddress.setChecked(true);
		}
		else 
		{
			if(_curLink.contains("mailto"))
			{
				_rdEmail.setChecked(true);
			}
		}
		
		_etTexttoLink.setText(_curText);
		_etLink.setText(_curLink);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{		
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnVal=true;
		switch (item.getItemId()) {
		case android.R.id.home:			
			CheckBeforeFinish();
			break;
		default:
			returnVal=  super.onOptionsItemSelected(item);
		}
		return returnVal;
	} 
	
	@Override
	public void onBackPressed() 
	{
		// super is not called, so Back closes the screen only when CheckBeforeFinish reaches
		// finish().
		CheckBeforeFinish();
	}
	
		
	private void CheckBeforeFinish()
	{			
		Log.v("", "Check before finish");
		// When exactly one of the trimmed fields is empty, a toast names the missing part and the
		// screen stays open.
		if (_etTexttoLink.getText().toString().trim().length() != 0 && _etLink.getText().toString().trim().length() == 0) {
			Utils.toastMessage(this, getString(R.string.link_error_msg));
		} else if (_etTexttoLink.getText().toString().trim().length() == 0 && _etLink.getText().toString().trim().length() != 0) {
			Utils.toastMessage(this, getString(R.string.text_link_error_msg));
		} else if (_etTexttoLink.getText().toString().trim().length() == 0 && _etLink.getText().toString().trim().length() == 0) {
			// With both fields empty, the screen still returns RESULT_OK but with empty data.
			Intent i = new Intent();
			i.putExtra("updateContentType", "2");
			i.putExtra("updateContentData", "");
			setResult(Activity.RESULT_OK, i);
			finish();
		} else {
			int flag = 0;
			String emailid = _etLink.getText().toString().replace("mailto:", "");
			// Validate email
			if (_rdEmail.isChecked()) {
				if (!Utils.isEmailValid(emailid)) {
					flag = 1;
				}
			}

			if (flag == 1) {
				Utils.toastMessage(this, getString(R.string.invalid_email_error_msg));
			} else {
				String linkURL = _etLink.getText().toString();
				if (_rdWebAddress.isChecked()) {
					if ((!linkURL.contains("http://") && !linkURL.contains("https://"))) {
						linkURL = String.format("http://%s", linkURL);
					}
				} else if (_rdEmail.isChecked()) {
					if (!linkURL.contains("mailto:")) {
						linkURL = String.format("mailto:%s", linkURL);
					}
				}
				EmailApp.helper.setBack("back_emaillink");
				Intent i = new Intent();
				i.putExtra("updateContentType", "2");
				i.putExtra("updateContentData", String.format("<a href=\"%s\">%s</a>", linkURL, _etTexttoLink.getText().toString()));
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
	}
}
