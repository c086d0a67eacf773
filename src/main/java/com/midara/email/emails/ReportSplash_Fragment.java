/*
 * The fragment shows a report summary: draft, scheduled and sent counts in a list, the name and
 * date of the most recent sent email, and a pie chart of open, bounce and remaining rates for it.
 * onStart checks the network and calls LoadData, which waits three seconds and then runs the API
 * requests on a worker thread, sending each screen update back through showOnUi. onStart also
 * posts a measurement of the chart container into rectlv, which ReportGraphview later reads for
 * its size. renderList binds the counts through ItemsAdapter; renderPieChart turns the counts into
 * percentages, calculateData turns those into degrees, and ReportGraphview draws them. The latest
 * email's id and name go into EmailApp.helper, and onStop drops pending steps and dismisses the
 * progress dialog.
 */
package com.midara.email.emails;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midara.email.R;
import com.midara.email.classes.BMEAPI;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ReportSplash_Fragment extends Fragment{

	private ListView _lvReportStats;
	/**
	 * Rows built by LoadData, each a map with "LABEL" and "COUNT", always in the order drafts,
	 * scheduled, sent; the click handler in renderList relies on positions 0 to 2 following this
	 * order.
	 */
	private List<HashMap<String, String>> repStats;
	HashMap<String, String> hmStats;
	/**
	 * Written by the worker thread in LoadData; the draft, scheduled and sent counts decide
	 * whether a list tap opens a screen, and mailSent, opens and bounces feed renderPieChart.
	 */
	int draftsCount, scheduledCount, sentCount, bounces, opens, clicks, mailSent;
	/**
	 * Holds the three pie values, first as percentages and then, after calculateData, as degrees.
	 */
	float[] values;
	private ProgressDialog _dialog;
	/**
	 * Set to 1 only when the arguments carry both resendTitle and resendMessage; the final step of
	 * LoadData then shows that message.
	 */
	int msgFlag = 0;
	String _msgTitle, _msgMessage;
	TextView _tvNoRecords;
	LinearLayout _llRecentEmail;
	SharedPreferences prefs;
	/**
	 * Filled by the runnable posted in onStart; rectlv.right sets the width and height of the
	 * drawn chart.
	 */
	int[] location;
    Rect rectlv;
    String date, emailname;
    /** The UI thread's handler for LoadData's delayed start and its steps. */
    Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without a parent container no layout is inflated, and the fragment has no view.
		if (container == null) {
			return null;
		}

		// Inflate the fragment's layout
		LinearLayout templateReportSplash = (LinearLayout) inflater
				.inflate(R.layout.reportsplash_layout, container, false);
		

		return templateReportSplash;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Permission StrictMode
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			// Permits everything on the main thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		setHasOptionsMenu(true);

		try {
			Bundle arg = this.getArguments();
			if (arg != null) {
				// The message is kept only when both keys are present; with one key missing,
				// msgFlag stays 0 and nothing is shown.
				if (arg.containsKey("resendTitle") && arg.containsKey("resendMessage")) {
					_msgTitle = arg.getString("resendTitle");
					_msgMessage = arg.getString("resendMessage");
					msgFlag = 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// These preferences hold API_Token, which every request in LoadData reads again; a missing
		// token is sent as an empty string.
		prefs = getActivity().getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);
		// The views are looked up through the activity, so they must already be in its layout when
		// onActivityCreated runs.
		_tvNoRecords = (TextView) getActivity().findViewById(R.id.tvNoRecords);
		_llRecentEmail = (LinearLayout) getActivity().findViewById(R.id.llRecentEmail);
		
		_llRecentEmail.setOnClickListener(recentemailOnClick);
		
	}

	/**
	 * The detail screen gets no extras; the latest email's id only reaches it through
	 * EmailApp.helper, which LoadData sets.
	 */
	OnClickListener recentemailOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intentReportDetail = new Intent(getActivity(), ReportDetail_Activity.class);
			getActivity().startActivity(intentReportDetail);
		}
	};
	
	@Override
	public void onStart() {
		
		super.onStart();
		Log.v("", "Contacts Fragment - On Start");
		
		// Without a network only an alert is shown; no load starts, but the chart container is
		// still measured below.
		if (Utils.isNetworkAvailable(getActivity())) {
			// load the report stats
			LoadData();
		} else {
			Utils.alertMsg(getActivity(), getString(R.string.no_internet), getString(R.string.no_internet_details));
		}
		
		 // A posted runnable runs after layout, so the chart container has its real size when its
		 // window position and visible rectangle are read.
		 getView().post(new Runnable() {
	            @Override
	            public void run() {

	                LinearLayout llPieChart = (LinearLayout) getActivity().findViewById(R.id.lvPieChart);
	                
	                rectlv = new Rect();
	                location = new int[2];
	                llPieChart.getLocationInWindow(location);
	                llPieChart.getLocalVisibleRect(rectlv);
	                Log.d(
	                     "LL LOCATION",
	                     String.format("location x = %d | location y = %d", location[0], location[1])
	                );
	                Log.d(
	                     "LL RECT",
	                     String.format("rect left = %d | rect top = %d | rect right = %d | rect bottom = %d", rectlv.left, rectlv.top, rectlv.right, rectlv.bottom)
	                );
	            }
	         });
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu comes from the activity's inflater; getActionBar exists only from Honeycomb on,
		// hence the version check before hiding the up arrow.
		getActivity().getMenuInflater().inflate(R.menu.create_email, menu);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res = true;
		
		switch (item.getItemId()) {
		// respond to menu item selection

		case android.R.id.home:
			// Flags the main-back state as "pressed" before finishing the host activity.
			EmailApp.helper.setMainBack("pressed");
			getActivity().finish();
			break;
		case R.id.action_create:

			// Clears the current email fields in EmailApp.helper so the template screen starts a
			// new email with no values left from the latest report.
			EmailApp.helper.setEmailID("");
			EmailApp.helper.setEmailName("");
			EmailApp.helper.setSubject("");
			EmailApp.helper.setFromEmail("");
			EmailApp.helper.setReplyEmail("");
			EmailApp.helper.setCurrentSelectedLists(null);

			Intent intentTemplates = new Intent(getActivity(), Templates_Activity.class);
			getActivity().startActivity(intentTemplates);
			break;
			
		default:
			// Items not handled here go to the superclass, and its result is returned.
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	
	private void LoadData() {

		// The dialog cannot be cancelled until the final step of the load makes it cancelable and
		// dismisses it.
		_dialog = new ProgressDialog(getActivity());
		_dialog.setCancelable(false);
		_dialog.setCanceledOnTouchOutside(false);
		_dialog.setMessage("Loading...");
		_dialog.show();
		
		// Placeholder texts stay until the latest email's name and date arrive.
		TextView _tvEmailName = (TextView) getActivity().findViewById(R.id.tvEmailName);
		_tvEmailName.setText(getString(R.string.email_name));
		TextView _tvEmailDate = (TextView) getActivity().findViewById(R.id.tvEmailDate);
		_tvEmailDate.setText(getString(R.string.email_date));
		
		

        handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
            	
            	try {
					
					// Each request rebuilds its parameters from the token, an empty filter and a
					// status; status 0 gives draftsCount, 1 gives scheduledCount, 2 gives
					// sentCount.
					String _urlparameters = "token=" + URLEncoder.encode(prefs.getString("API_Token", ""), "UTF-8");
					_urlparameters += "&filter=" + URLEncoder.encode("", "UTF-8");
					_urlparameters += "&status=" + URLEncoder.encode("0", "UTF-8");
					
					String retVal = BMEAPI.excutePost("emailGetCount", _urlparameters);
					// Carriage returns are stripped before parsing; a response that is not a plain
					// integer throws, and the catch below shows the error toast.
					draftsCount = Integer.parseInt(retVal.replace("\r", ""));
					
					_urlparameters = "token=" + URLEncoder.encode(prefs.getString("API_Token", ""), "UTF-8");
					_urlparameters += "&filter=" + URLEncoder.encode("", "UTF-8");
					_urlparameters += "&status=" + URLEncoder.encode("1", "UTF-8");
					
					retVal = BMEAPI.excutePost("emailGetCount", _urlparameters);
					scheduledCount = Integer.parseInt(retVal.replace("\r", ""));
					
					_urlparameters = "token=" + URLEncoder.encode(prefs.getString("API_Token", ""), "UTF-8");
					_urlparameters += "&filter=" + URLEncoder.encode("", "UTF-8");
					_urlparameters += "&status=" + URLEncoder.encode("2", "UTF-8");
					
					retVal = BMEAPI.excutePost("reportGetCount", _urlparameters);
					sentCount = Integer.parseInt(retVal.replace("\r", ""));
					
					// Fresh rows are built on each load, so a restart replaces the list instead of
					// adding to it.
					repStats = new ArrayList<HashMap<String,String>>();
					hmStats = new HashMap<String, String>();

					hmStats.put("LABEL", getString(R.string.draft_emails));
					hmStats.put("COUNT", String.format("%d", draftsCount));
					repStats.add(hmStats);

					hmStats = new HashMap<String, String>();
					
					hmStats.put("LABEL", getString(R.string.scheduled_emails));
					hmStats.put("COUNT", String.format("%d", scheduledCount));
					repStats.add(hmStats);
					
					hmStats = new HashMap<String, String>();
					
					hmStats.put("LABEL", getString(R.string.sent_emails));
					hmStats.put("COUNT", String.format("%d", sentCount));
					repStats.add(hmStats);

					// The list is rendered before the slower latest-email requests, so the counts
					// appear first.
					showOnUi(new Runnable() {
						public void run() {
							renderList();
						}
					});
					
					
					//Get Most recent Sent Email
					_urlparameters = "token=" + URLEncoder.encode(prefs.getString("API_Token", ""), "UTF-8");
					_urlparameters += "&filter=" + URLEncoder.encode("", "UTF-8");
					_urlparameters += "&status=" + URLEncoder.encode("2", "UTF-8");
					_urlparameters += "&pageNumber=" + URLEncoder.encode("1", "UTF-8");
					_urlparameters += "&pageSize=" + URLEncoder.encode("1", "UTF-8");
					_urlparameters += "&orderBy=" + URLEncoder.encode("", "UTF-8");
					_urlparameters += "&sortOrder=" + URLEncoder.encode("", "UTF-8");
					
					retVal = BMEAPI.excutePost("emailGet", _urlparameters);
					Log.v("", "emailGet Response = " + retVal);
					
					JSONObject objEmail;
					List<JSONObject> arrEmail = Utils.parse_json(retVal);
					mailSent = 0;
					
					// With an empty result the report id is cleared and the rates are zeroed, but
					// the chart and the visibility of the views are left as they were.
					if (arrEmail.size() > 0) {
						objEmail = arrEmail.get(0);
						EmailApp.helper.setCurrentReportID(objEmail.getString("id"));
						EmailApp.helper.setCurrentEmailName(objEmail.getString("emailName"));
						EmailApp.helper.setEmailID(objEmail.getString("id"));
						EmailApp.helper.setEmailName(objEmail.getString("emailName"));
						
						// Copied into final locals so the UI runnable can read them; this local
						// date hides the field of the same name.
						final String name = objEmail.getString("emailName"), date = objEmail.getString("scheduleDate");
						showOnUi(new Runnable() {
							public void run() {
						TextView _tvEmailName = (TextView) getActivity().findViewById(R.id.tvEmailName);
						_tvEmailName.setText(name);
						TextView _tvEmailDate = (TextView) getActivity().findViewById(R.id.tvEmailDate);
						_tvEmailDate.setText(date);
							}
						});
						
						_urlparameters = "token=" + URLEncoder.encode(prefs.getString("API_Token", ""), "UTF-8");
						_urlparameters += "&emailid=" + URLEncoder.encode(EmailApp.helper.getCurrentReportID(), "UTF-8");

						retVal = BMEAPI.excutePost("reportGetSummary", _urlparameters);
						Log.v("", "reportGetSummary Response = " + retVal);
						// An error is detected by the text "error": anywhere in the raw response;
						// the no-records text then replaces the recent email block and the dialog
						// is dismissed.
						if (retVal.contains("\"error\":")){
							showOnUi(new Runnable() {
								public void run() {
							_tvNoRecords.setVisibility(View.VISIBLE);
							_llRecentEmail.setVisibility(View.INVISIBLE);
							_dialog.dismiss();
								}
							});
						}else{
							showOnUi(new Runnable() {
								public void run() {
							_tvNoRecords.setVisibility(View.INVISIBLE);
							_llRecentEmail.setVisibility(View.VISIBLE);
								}
							});
							
							// Wrapping the object in brackets lets the same list parser used for
							// emailGet read it, giving a list of one element.
							retVal = "[" + retVal + "]";
							List<JSONObject> arrreport = Utils.parse_json(retVal);
							JSONObject objReport = arrreport.get(0);
							
							// The counts arrive as strings and are parsed; a missing key or a
							// non-numeric value throws and ends in the error toast.
							opens = Integer.parseInt(objReport.getString("opens"));
							bounces = Integer.parseInt(objReport.getString("bounces"));
							mailSent = Integer.parseInt(objReport.getString("mailSent"));
							clicks = 0;
							
							//call pie graph
							showOnUi(new Runnable() {
								public void run() {
							renderPieChart(mailSent, opens, bounces);
								}
							});
						}
						
					}else{
						EmailApp.helper.setCurrentReportID("");
						bounces = 0;
						opens = 0;
						clicks = 0;
					}
            		
					// Queued after every path that did not throw; it makes the dialog cancelable,
					// dismisses it and drops the reference, ignoring any exception from a dialog
					// already gone.
					showOnUi(new Runnable() {
						public void run() {
            		try {
        				_dialog.setCancelable(true);
        				_dialog.dismiss();
        				_dialog = null;
            		} catch (Exception ex) {
            			
            		}
					
            		// Resetting the display flag to 0 means the resend message appears once, even
            		// if onStart loads again.
            		if (msgFlag == 1 && EmailApp.helper.getDisplayMsg() == 1) {
            			EmailApp.helper.setDisplayMsg(0);
            			Log.d("", "disp msg = " + EmailApp.helper.getDisplayMsg());
            			Utils.alertMsg(getActivity(), _msgTitle, _msgMessage);
            		}
						}
					});
            		
				} catch (Exception e) {
					// On any exception the remaining steps are skipped; this step closes the
					// dialog if one is still held and shows a toast.
					e.printStackTrace();
					showOnUi(new Runnable() {
						public void run() {
					try {
						if (_dialog != null)
							_dialog.dismiss();
					} catch (Exception ex) {
						
					}
					_dialog = null;
					Utils.toastMessage(getActivity().getApplicationContext(), "Error fetching data!");
						}
					});
				}
            	
            }
        };

        // The 3000 ms delay lets the runnable posted in onStart fill rectlv before renderPieChart
        // builds the graph view. The requests then run on a worker thread, and showOnUi hands each
        // step that touches the screen back to the UI thread.
        handler.postDelayed(new Runnable() {
        	public void run() {
        		new Thread(runnable).start();
        	}
        }, 3000);
		
	} //End of LoadData

	/**
	 * Runs a step of LoadData on the UI thread, unless the fragment has left the screen by then.
	 */
	private void showOnUi(final Runnable step) {
		// The handler is created on the UI thread in LoadData, so these steps run there; the null
		// check drops steps that arrive after the fragment lost its view or activity.
		handler.post(new Runnable() {
			public void run() {
				if (getView() != null && getActivity() != null)
					step.run();
			}
		});
	}

	/**
	 * A load not yet begun is dropped when the fragment stops; onStart starts a new one.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// handler stays null when no load has started, for example after the no-network alert.
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		if (_dialog != null)
			_dialog.dismiss();
	}
	
	/**
	 * Runs the same kind of requests synchronously on the calling thread and writes the views
	 * directly, with no delay and no showOnUi; it does not draw the pie chart.
	 */
	private void LoadDataOld() {

		_dialog = new ProgressDialog(getActivity());
		_dialog.setCancelable(false);
		_dialog.setCanceledOnTouchOutside(false);
		_dialog.setMessage("Loading...");
		_dialog.show();


		try {
			
			String _urlparameters = "token=" + URLEncoder.encode(prefs.getString("API_Token", ""), "UTF-8");
			_urlparameters += "&filter=" + URLEncoder.encode("", "UTF-8");
			_urlparameters += "&status=" + URLEncoder.encode("0", "UTF-8");
			
			String retVal = BMEAPI.excutePost("emailGetCount", _urlparameters);
			draftsCount = Integer.parseInt(retVal.replace("\r", ""));
			
			_urlparameters = "token=" + URLEncoder.encode(prefs.getString("API_Token", ""), "UTF-8");
			_urlparameters += "&filter=" + URLEncoder.encode("", "UTF-8");
			_urlparameters += "&status=" + URLEncoder.encode("1", "UTF-8");
			
			retVal = BMEAPI.excutePost("emailGetCount", _urlparameters);
			scheduledCount = Integer.parseInt(retVal.replace("\r", ""));
			
			_urlparameters = "token=" + URLEncoder.encode(prefs.getString("API_Token", ""), "UTF-8");
			_urlparameters += "&filter=" + URLEncoder.encode("", "UTF-8");
			_urlparameters += "&status=" + URLEncoder.encode("2", "UTF-8");
			
			retVal = BMEAPI.excutePost("emailGetCount", _urlparameters);
			sentCount = Integer.parseInt(retVal.replace("\r", ""));
			
			repStats = new ArrayList<HashMap<String,String>>();
			hmStats = new HashMap<String, String>();

			hmStats.put("LABEL", getString(R.string.draft_emails));
			hmStats.put("COUNT", String.format("%d", draftsCount));
			repStats.add(hmStats);

			hmStats = new HashMap<String, String>();
			
			hmStats.put("LABEL", getString(R.string.scheduled_emails));
			hmStats.put("COUNT", String.format("%d", scheduledCount));
			repStats.add(hmStats);
			
			hmStats = new HashMap<String, String>();
			
			hmStats.put("LABEL", getString(R.string.sent_emails));
			hmStats.put("COUNT", String.format("%d", sentCount));
			repStats.add(hmStats);

			renderList();
			
			
			//Get Most recent Sent Email
			_urlparameters = "token=" + URLEncoder.encode(prefs.getString("API_Token", ""), "UTF-8");
			_urlparameters += "&filter=" + URLEncoder.encode("", "UTF-8");
			_urlparameters += "&status=" + URLEncoder.encode("2", "UTF-8");
			_urlparameters += "&pageNumber=" + URLEncoder.encode("1", "UTF-8");
			_urlparameters += "&pageSize=" + URLEncoder.encode("1", "UTF-8");
			_urlparameters += "&orderBy=" + URLEncoder.encode("", "UTF-8");
			_urlparameters += "&sortOrder=" + URLEncoder.encode("", "UTF-8");
			
			retVal = BMEAPI.excutePost("emailGet", _urlparameters);
			Log.v("", "emailGet Response = " + retVal);
			
			JSONObject objEmail;
			List<JSONObject> arrEmail = Utils.parse_json(retVal);
			mailSent = 0;
			
			if (arrEmail.size() > 0) {
				objEmail = arrEmail.get(0);
				EmailApp.helper.setCurrentReportID(objEmail.getString("id"));
				
				TextView _tvEmailName = (TextView) getActivity().findViewById(R.id.tvEmailName);
				_tvEmailName.setText(objEmail.getString("emailName"));
				TextView _tvEmailDate = (TextView) getActivity().findViewById(R.id.tvEmailDate);
				_tvEmailDate.setText(objEmail.getString("scheduleDate"));
				
				_urlparameters = "token=" + URLEncoder.encode(prefs.getString("API_Token", ""), "UTF-8");
				_urlparameters += "&emailid=" + URLEncoder.encode(EmailApp.helper.getCurrentReportID(), "UTF-8");

				retVal = BMEAPI.excutePost("reportGetSummary", _urlparameters);
				Log.v("", "reportGetSummary Response = " + retVal);
				
				retVal = "[" + retVal + "]";
				List<JSONObject> arrreport = Utils.parse_json(retVal);
				JSONObject objReport = arrreport.get(0);
				
				opens = Integer.parseInt(objReport.getString("opens"));
				bounces = Integer.parseInt(objReport.getString("bounces"));
				mailSent = Integer.parseInt(objReport.getString("mailSent"));
				clicks = 0;

			}else{
				EmailApp.helper.setCurrentReportID("");
				bounces = 0;
				opens = 0;
				clicks = 0;
			}
			
			try {
				if (_dialog != null && _dialog.isShowing())
					_dialog.dismiss();
			} catch (Exception ex) {
				
			}

		} catch (Exception e) {
			e.printStackTrace();
			Utils.toastMessage(getActivity().getApplicationContext(), "Error fetching data!");
		}
		// Also reached after the catch, so the dialog is closed on the error path too.
		if (_dialog != null && _dialog.isShowing())
			_dialog.dismiss();
			
	}

	/**
	 * Binds repStats to the list; it must run on the UI thread and after repStats is filled.
	 */
	private void renderList() {
		_lvReportStats = (ListView) getActivity().findViewById(R.id.lvReportStats);

		ItemsAdapter itemsAdapter = new ItemsAdapter(getActivity().getApplicationContext(), R.layout.report_item, repStats);
		_lvReportStats.setAdapter(itemsAdapter);

		_lvReportStats.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, final int position, long arg3) {
				// A tap opens the matching list screen only when its count is above zero; a row
				// showing 0 ignores taps.
				if (position == 0) { // Draft Emails
					if (draftsCount > 0) {
						Intent intentDrafts = new Intent(getActivity(), DraftsList_Activity.class);
						getActivity().startActivity(intentDrafts);
					}

				} else if (position == 1) { // Scheduled Emails
					if (scheduledCount > 0) {
						Intent intentScheduled = new Intent(getActivity(), ScheduledList_Activity.class);
						getActivity().startActivity(intentScheduled);
					}

				} else if (position == 2) { // Sent Emails
					
					if (sentCount > 0) {
						Intent intentSent = new Intent(getActivity(), SentList_Activity.class);
						getActivity().startActivity(intentSent);
					}
				}
			}
		});
	}

	/**
	 * Rows are read by position from items; getItem and getItemId return no data, so the click
	 * handler works from positions.
	 */
	private class ItemsAdapter extends BaseAdapter {
		List<HashMap<String, String>> items;
		Context con;
		LayoutInflater vi;

		public ItemsAdapter(Context context, int textViewResourceId, List<HashMap<String, String>> items) {
			super();

			this.items = items;
			con = context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// A recycled row is reused as it is; only a new row is inflated, with no parent.
			if (v == null) {
				vi = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.report_item, null);
			}

			HashMap<String, String> stats = items.get(position);

			TextView _tvlabel = (TextView) v.findViewById(R.id.tvLabel);
			_tvlabel.setText(stats.get("LABEL"));
			TextView _tvdetailslabel = (TextView) v.findViewById(R.id.tvDetailsLabel);
			_tvdetailslabel.setText(stats.get("COUNT"));
			
			ImageView _imgIndc = (ImageView) v.findViewById(R.id.imgIndc);
			
			// The indicator is hidden only when the count text is exactly "0", matching the rows
			// that ignore taps.
			if (stats.get("COUNT").equals("0")){
				_imgIndc.setVisibility(View.INVISIBLE);
			}else {
				_imgIndc.setVisibility(View.VISIBLE);
			}

			return v;

		}
	}

	/**
	 * Scales the array in place so its entries add up to 360 degrees and returns the same array;
	 * {30, 10, 60} has total 100 and becomes {108, 36, 216}. With a total of 0 every entry stays
	 * as it was.
	 */
	private float[] calculateData(float[] data)
	{
		float total = 0;
		
		for (int j = 0; j < data.length; j++)
		{
			total += data[j];
		}
		
		if (total > 0) {
			for (int i = 0; i < data.length; i++)
			{
				data[i] = 360 * (data[i] / total);
			}

			
			return data;
		} else {
			return data;
		}
	
		
	}

	/**
	 * Draws three pie slices from degree values, in the colours algae green, orange and denim
	 * blue.
	 */
	public class ReportGraphview extends View {
		private Paint paint ;
	    private float[] value_degree;
	    RectF rectf;
	    float startAngle = 0;

	    public ReportGraphview(Context context,float[] values) {
	        super(context);
	        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	         // The bounds form a square inset 10 pixels from the container's visible width:
	         // rectlv.right of 400 gives 10 to 390 on both axes. rectlv must be filled before
	         // construction.
	         rectf = new RectF(10, 10, rectlv.right - 10, rectlv.right - 10);
	        
	        
	        // set the size of the array same as values length
	        value_degree = new float[values.length];
	        // copy values to the field from parameter
	        
	        for(int i=0;i<values.length;i++)
	        {
	            // The degrees are copied into the view's own array, so later changes to the
	            // caller's array do not change what is drawn.
	            value_degree[i]=values[i];
	        }
	    }

	    @Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);

	        paint.setColor(getResources().getColor(R.color.algae_green));
	        // Slices are drawn back to back from the running startAngle, from 0 on each
	        // draw: opens, then bounces, then the rest.
	        startAngle = 0;
	        canvas.drawArc (rectf,startAngle, value_degree[0], true  , paint);
	        startAngle += value_degree[0];
	        paint.setColor(getResources().getColor(R.color.orange));
	        canvas.drawArc (rectf, startAngle, value_degree[1], true, paint);
	        startAngle += value_degree[1];
	        paint.setColor(getResources().getColor(R.color.denim_blue));
	        canvas.drawArc (rectf,startAngle, value_degree[2], true  , paint);
	        
	        // With no opens and no bounces, for example when no mail was sent and all three values
	        // stay 0, a full blue circle is drawn.
	        if (value_degree[0] == 0 && value_degree[1] == 0){
	        	paint.setColor(getResources().getColor(R.color.denim_blue));
		        canvas.drawArc (rectf,0, 360, true  , paint);
	        }
	    }
	}
	
	/**
	 * Must run on the UI thread after rectlv is set; it updates the two rate texts and replaces
	 * the chart view.
	 */
	public void renderPieChart(int sent, int opens, int bounces){

		// Integer division runs before the float conversion, so rates are whole percent truncated
		// down: opens 37 of sent 120 gives 3700 / 120 = 30, not 30.8.
		// No mail sent gives rates of zero.
		float openPercent = sent == 0 ? 0 : (opens * 100 / sent);
		float bouncesPercent = sent == 0 ? 0 : (bounces * 100 / sent);
		
		Log.d("DEBUG", "bounces = " + bounces + " bounce percent = " + bouncesPercent);
		
		TextView _tvOpenRate = (TextView) getActivity().findViewById(R.id.tvOpenRate);
		TextView _tvBounceRate = (TextView) getActivity().findViewById(R.id.tvBounceRate);
		
		// The rates are shown as whole numbers followed by a percent sign, such as "30 %".
		_tvOpenRate.setText(String.format("%.0f %%", openPercent));
		_tvBounceRate.setText(String.format("%.0f %%", bouncesPercent));
		
		
		// The rest of the pie is what remains of 100: opens 30 and bounces 5 give 65, which
		// calculateData turns into 108, 18 and 234 degrees.
		float unopensPercent = 100-(openPercent + bouncesPercent);
		values = new float[3];
		values[0] = openPercent;
		values[1] = bouncesPercent;
		values[2] = unopensPercent;

		LinearLayout llPieChart = (LinearLayout) getActivity().findViewById(R.id.lvPieChart);
		
		values = calculateData(values);
		ReportGraphview graphview = new ReportGraphview(getActivity(), values);
		// Old views are removed so a repeated load replaces the chart instead of adding a second
		// one.
		llPieChart.removeAllViews();
		llPieChart.addView(graphview);
		
		// The cast requires the chart container's parent to be a LinearLayout; the container is
		// centred vertically in it.
		LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams)llPieChart.getLayoutParams();
		llParams.gravity = Gravity.CENTER_VERTICAL;
		llPieChart.setLayoutParams(llParams);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only the reference is dropped here; dismissing the dialog happens in onStop and in the
		// steps of LoadData.
		_dialog = null;
	}
}
