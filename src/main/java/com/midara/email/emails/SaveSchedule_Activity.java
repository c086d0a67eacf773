/*
 * Offers three next steps after an email is saved: go back to the dashboard as a fresh task, open
 * Resend_Activity to schedule the email, or open SendTest_Activity to preview it. The up button
 * closes the screen.
 */
package com.midara.email.emails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.midara.email.DashBoardActivity;
import com.midara.email.R;

public class SaveSchedule_Activity extends Activity
{
	SharedPreferences prefs;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_schedule_activity);

        this.setTitle(getString(R.string.save_email));
        
        prefs = getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);
    }

	public void SaveDraft_Click(View v)
	{
        // NEW_TASK together with CLEAR_TASK clears the whole back stack, leaving DashBoardActivity
        // as the only activity.
        Intent saveIntent = new Intent(this,DashBoardActivity.class);
		saveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(saveIntent);
		finish();
	}
	
	public void Schedule_Click(View v)
	{
		// No emailResend or scheduleDate extras are passed, so Resend_Activity starts at the
		// current time and schedules through emailSchedule.
		Intent intentResend = new Intent(this,Resend_Activity.class);
		intentResend.putExtra("prevActivity", "SaveSchedule_Activity");
		startActivity(intentResend);
	}	
	
	public void Preview_Click(View v)
	{
		Intent intentSendTest = new Intent(this,SendTest_Activity.class);
		startActivity(intentSendTest);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			this.getActionBar().setDisplayHomeAsUpEnabled(true);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
