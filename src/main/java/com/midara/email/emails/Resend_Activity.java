/*
 * Lets the user pick a date and time to schedule the current email, or send it now, and posts the
 * choice to the server. onCreate fills the date picker, the time picker and the text labels from
 * an optional "scheduleDate" intent extra, or from the current time when there is none. Picker
 * listeners keep the labels in step with the pickers, and Date_Click and Time_Click switch which
 * picker is shown. Schedule_Click and SendNow_Click set resendFlag and call scheduleEmail, which
 * builds the date string from the labels. onTaskComplete turns the reply into a message and
 * returns to DashBoardActivity with it.
 */
package com.midara.email.emails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.midara.email.DashBoardActivity;
import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Resend_Activity extends Activity implements AsyncTaskCompleteListener
{
	/**
	 * A value of 3 selects the emailResend API method. Any other value selects emailSchedule,
	 * including the default of 0 when the extra is absent.
	 */
	int emailResend = 0;
	
	String _scheduleDate = "";
	
	Button _btnSelDate,_btnSelTime;

	SharedPreferences prefs;
    
    DatePicker _datePicker;
    TimePicker _timePicker;

    TextView _tvDate, _tvTime, _tvZone;

    
    /**
     * resendFlag is 1 for a scheduled send and 2 for send now, and onTaskComplete reads it to pick
     * the success message.
     */
    int year , month , day,hour,minute,resendFlag,am_pm;
    String _ampm;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resend_activity);
         
    	this.setTitle(EmailApp.helper.getEmailName());

        prefs = getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);

		//get objects from screen
	    _btnSelDate = (Button)findViewById(R.id.btnSelDate);
	    _btnSelTime = (Button)findViewById(R.id.btnSelTime);
	    _btnSelDate.setSelected(true);
	    _btnSelTime.setSelected(false);

	    _tvDate = (TextView)findViewById(R.id.tvDate);
	    _tvTime = (TextView)findViewById(R.id.tvTime);
	    _tvZone = (TextView)findViewById(R.id.tvZone);

	    _datePicker = (DatePicker) findViewById(R.id.datePicker1);
        _timePicker = (TimePicker) findViewById(R.id.timePicker1);
        
        resendFlag = 1;
		emailResend = getIntent().getIntExtra("emailResend", 0);
        
        Calendar c = Calendar.getInstance();
        int hr = 0;

	    try{
			
			if(getIntent().hasExtra("scheduleDate"))
				_scheduleDate = getIntent().getStringExtra("scheduleDate");

            // This formatter only feeds a debug log line.
            SimpleDateFormat formatter = new SimpleDateFormat();

            formatter.format(new java.util.Date());

            Log.d("","Schedule Date Snh>> "+formatter.toLocalizedPattern());

			Log.d("","Schedule Date Sn>> "+_scheduleDate);

			if(_scheduleDate.trim().length() > 0)
			{
				// The extra must match this US pattern: a short month name, a two-digit day, the
				// year, a comma, and then a 12-hour time with AM or PM.
				SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy, hh:mm a",Locale.US);
				Date date = format.parse(_scheduleDate);
				System.out.println(date);
	    		c.setTime(date);
			}
	    		
    		year = c.get(Calendar.YEAR);
    		month = c.get(Calendar.MONTH);  
    		day = c.get(Calendar.DAY_OF_MONTH);
    		// hr is 0 to 23 for the picker; hour is Calendar.HOUR, 0 to 11, for the label, so
    		// 14:05 gives hr 14, hour 2 and "02:05 PM", and hour 0 shows as 12.
    		hr = c.get(Calendar.HOUR_OF_DAY);
    		hour = c.get(Calendar.HOUR);
    		minute = c.get(Calendar.MINUTE); 
    		am_pm = c.get(Calendar.AM_PM); // AM and PM is represented by integer values, 0 and 1 respectively
    		_ampm = am_pm == 0 ? "AM" : "PM";
    		Log.d("_ampm",_ampm);
    		
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
        
		//2) register changed listener for date time change
        _datePicker.init(year,month,day, dateSetListener);

		// The time listener is registered only after these calls, so the time label is written by
		// hand just below.
		_timePicker.setCurrentHour(hr);
		_timePicker.setCurrentMinute(minute);

		
		//4) populate date, time and zone
		String _date = day + " " + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + ", " + year;
		Log.d("_date>",_date);
		_tvDate.setText(_date); 
		
		String _time = String.format("%02d:%02d %s", hour == 0 ? 12 : hour, minute,  _ampm);
		Log.d("_time>",_time);
		_tvTime.setText(_time);

		String zone = "";

        //Which Time Zone Current Device
        TimeZone tz = TimeZone.getDefault();
        //which time zone offset
        String tzname = tz.getDisplayName(tz.inDaylightTime(new Date()),TimeZone.SHORT);
		if(tzname.contains("+"))
			zone = tz.getDisplayName(tz.inDaylightTime(new Date()),TimeZone.SHORT).split(Pattern.quote("+"))[0];
		else if(tzname.contains("-"))
			zone = tz.getDisplayName(tz.inDaylightTime(new Date()),TimeZone.SHORT).split(Pattern.quote("-"))[0];
		else
			zone = "";
		
		// the zone label is left empty
		_tvZone.setText("");
        String[] values = new String[]{"00","15","30","45"};
        
        _timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minutes) {
				Log.v("","time changed");
				
				Calendar c = Calendar.getInstance();
				int hours = hourOfDay;
				String ampm = "AM";
				// Converts to 12-hour form: hour 14 gives "02:MM PM", hour 12 gives hours 0, shown
				// as "12:MM PM", and hour 0 gives "12:MM AM".
				if(hourOfDay >= 12){
					ampm = "PM";
					hours = hourOfDay - 12;
				}else if(hourOfDay< 12){
					ampm = "AM";
					hours = hourOfDay;
				}
				
				// The minute shown in the label is read from c after this string is parsed as
				// hh:mm:ss.
				String s = hours+":"+minutes+":"+"00";
				Log.v("","time == "+s);
				
				SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss",Locale.US);
				try {
					Date d = format.parse(s);
					c.setTime(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				int timeHour = c.get(Calendar.HOUR);
				int timeMinute = c.get(Calendar.MINUTE); 
				
				String timeLabel = String.format("%02d:%02d %s", hours == 0 ? 12 : hours,timeMinute, ampm);
				_tvTime.setText(timeLabel);
			}
        	
        });
        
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

	/**
	 * Rebuilds the date label, in the same day-month-year form as onCreate, whenever the picker's
	 * date changes.
	 */
	private DatePicker.OnDateChangedListener dateSetListener = new DatePicker.OnDateChangedListener(){
		
		@Override
		public void onDateChanged(DatePicker view, int y, int monthOfYear,int dayOfMonth) {
			Log.v("","date changed");
        	Calendar c = Calendar.getInstance();
			c.set(y, monthOfYear, dayOfMonth);
			String dateLabel = c.get(Calendar.DAY_OF_MONTH) + " " + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) +  ", " + c.get(Calendar.YEAR);
			_tvDate.setText(dateLabel);
		}
	};
	
	/**
	 * The selected state marks the active tab button, and only one picker is visible at a time.
	 */
	public void Date_Click(View v)
	{
		_btnSelDate.setSelected(true);
	    _btnSelTime.setSelected(false);
		_datePicker.setVisibility(View.VISIBLE);
		_timePicker.setVisibility(View.GONE);
	}

	/**
	 * Switching to the time tab resets the picker and the label to the intent's schedule time, or
	 * to the current time when there is none. Any time picked earlier is replaced.
	 */
	public void Time_Click(View v)
	{
		_btnSelDate.setSelected(false);
	    _btnSelTime.setSelected(true);
		_datePicker.setVisibility(View.GONE);
		_timePicker.setVisibility(View.VISIBLE);
		
		Calendar c = Calendar.getInstance();
		int hr = c.get(Calendar.HOUR_OF_DAY);
		
		try{
			
			if(_scheduleDate.length()>0)
			{
				SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy, hh:mm a",Locale.US);
				Date date = format.parse(_scheduleDate);
				System.out.println(date);
				c.setTime(date);
			}

		
			hr = c.get(Calendar.HOUR_OF_DAY);
			hour = c.get(Calendar.HOUR);
			minute = c.get(Calendar.MINUTE); 

			am_pm = c.get(Calendar.AM_PM); // AM and PM is represented by integer values, 0 and 1 respectively
		}
    		catch(Exception e){
				e.printStackTrace();
			}
		
		// Setting the hour can fire onTimeChanged. The label is then written again below from the
		// same values.
		_timePicker.setCurrentHour(hr);
		_timePicker.setCurrentMinute(minute);
		
		_ampm = am_pm == 0 ? "AM" : "PM";
		String timeLabel = String.format("%02d:%02d %s", hour == 0 ? 12 : hour,minute, _ampm);
		_tvTime.setText(timeLabel);
	}
	
	/**
	 * The two labels are joined, reformatted by Utils.formatDate and parsed as "dd MMM yyyy hh:mm
	 * a" in device local time. seconds stays 0 if any step throws, so a failed parse is also
	 * reported as a past date.
	 */
	public void Schedule_Click(View v)
	{
        //check date and time is not past else show error
        long seconds = 0;
        Date date1,date2 = new Date();

        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy hh:mm a",Locale.US);
        try{
            String schDate = Utils.formatDate(_tvDate.getText() + " " + _tvTime.getText(), "dd MMM, yyyy hh:mm a");
            date1 = format.parse(schDate);

            Date currentDate = new Date();

            // Get msec from each, and subtract.
            long diff = date1.getTime() - currentDate.getTime();
            seconds = diff / 1000;
        }
        catch(Exception e){}


        // A time equal to now or earlier is refused with a toast, and nothing is sent.
        if(seconds <= 0)
        {
            Utils.toastMessage(this, getString(R.string.Cannot_set_past_date_for_delivery));
            return;
        }

        resendFlag = 1;

        scheduleEmail();
	}
	
	public void SendNow_Click(View v)
	{	
        resendFlag = 2;

        scheduleEmail();
	}
	
	private void scheduleEmail()
	{
		try {
            
			//which Time Zone Current Device
            TimeZone tz = TimeZone.getDefault();
            String timeZone = tz.getDisplayName(tz.inDaylightTime(new Date()),TimeZone.SHORT);
            Log.d("Time zone", "= " + timeZone);
            
			String schDate = Utils.formatDate(_tvDate.getText() + " " + _tvTime.getText(), "dd MMM, yyyy hh:mm a");
			Log.d("","Alex schedule Time = "+_tvTime.getText());Date date1,date2;

			// Send now adds two minutes to the time on the labels, not to the current clock. For
			// example, labels showing 02:05 PM send 02:07 PM, formatted as "dd MMM yyyy hh:mm a".
			// When resendFlag is 1, the string is the formatDate output unchanged.
			if(resendFlag == 2)
			{
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm a",Locale.US);

                date1 = formatter.parse(schDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date1);
                calendar.add(Calendar.MINUTE, 2);

                schDate = formatter.format(calendar.getTime());
            }

			
			
            String zone="";
			String tzname = tz.getDisplayName(tz.inDaylightTime(new Date()),TimeZone.SHORT);
			if(tzname.contains("+"))
				zone = tz.getDisplayName(tz.inDaylightTime(new Date()),TimeZone.SHORT).split(Pattern.quote("+"))[0];
			else if(tzname.contains("-"))
				zone = tz.getDisplayName(tz.inDaylightTime(new Date()),TimeZone.SHORT).split(Pattern.quote("-"))[0];
			else
				zone = "";
			
			// no zone is appended to the date sent
			schDate = schDate +" ";

			Log.d("","Alex schedule date = "+schDate);
			
	        String method = "";

	        if(emailResend == 3)
	        	method = "emailResend";
	        else
	            method = "emailSchedule";
	        
			// The email ID comes from EmailApp.helper.getEmailID and the token from shared
			// preferences. The reply arrives in onTaskComplete.
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(); 
	        nameValuePair.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
	        nameValuePair.add(new BasicNameValuePair("emailID", EmailApp.helper.getEmailID()));
	        nameValuePair.add(new BasicNameValuePair("scheduleDate", schDate));

	    	new APIAsync(this, "Loading...").execute(method, nameValuePair);
	    	
	    	
	    	
	    	} catch (Exception e) {
				e.printStackTrace();
			}
        
	}

	@Override
	public void onTaskComplete(String result) 
	{

		Log.d("API RESULT", "email schedule >> "+result);

		// Line breaks are stripped, so a reply of true, or 1 in quotes, still counts as success
		// when it ends with a newline.
		String s = result.replace("\r", "").replace("\n", "");
		String title = "";String message = "";

		if(s.equals("true") || s.equals("\"1\""))
		{
			if(resendFlag == 1)
                message = getString(R.string.schedule_msg);
			else if(resendFlag == 2)
				message = getString(R.string.send_now_msg);
		}
		else
		{
			// The message stays "error" if the reply is not JSON or has no "error" key. Known
			// server texts are matched case-insensitively to localized strings, and any other
			// error text is passed through as it is. Only the unverified-address case also sets a
			// title.
			message = "error";

			try
			{
				JSONObject objErr = new JSONObject(s);
                if(objErr.getString("error").toLowerCase().equals("no contacts in your email list")) 
                	message = getString(R.string.resend_err_msg1);
                else if(objErr.getString("error").toLowerCase().equals("before scheduling any emails you must verify your email address"))
                {
                	title = getString(R.string.resend_err_title1);

                	message = getString(R.string.resend_err_msg2);
                }
                else if(objErr.getString("error").toLowerCase().equals("address not provided"))
                	message = getString(R.string.resend_err_msg3);
                else
                	message = ""+objErr.getString("error");
			}
			catch(Exception ex)
			{ex.printStackTrace();}
			
		}
		
		Log.d("resend message >> ", message);
		
		// The dashboard receives the title and message as extras. CLEAR_TOP removes any activities
		// above an existing DashBoardActivity in the back stack.
		EmailApp.helper.setDisplayMsg(1);
		Intent saveIntent = new Intent(this,DashBoardActivity.class);
        saveIntent.putExtra("resendTitle", title);
        saveIntent.putExtra("resendMessage", message);
        saveIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		finish();
		startActivity(saveIntent);
	}	

	
}
