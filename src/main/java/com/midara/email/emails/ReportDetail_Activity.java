/*
 * Shows the summary report for the current email: a header line, six statistic rows and a pie
 * chart of opens, bounces and unopened mail. onCreate calls LoadData, which requests
 * reportGetSummary; onTaskComplete parses the first object into objReport, the sent, opens and
 * bounces counts and repStats, then renderList binds the rows and their drill-down clicks. The pie
 * chart is drawn from onWindowFocusChanged, which first measures llPieChart into rectlv, because
 * ReportGraphview sizes itself from that rectangle when it is constructed. renderFlag decides
 * whether a regained focus redraws the chart: LoadData sets it to 0, and any choice or dismissal
 * of the options dialog sets it to 1.
 */
package com.midara.email.emails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportDetail_Activity extends Activity implements
		AsyncTaskCompleteListener {

	/**
	 * Holds six rows in a fixed order (opens, clicks, forwards, bounces, unsubscribes,
	 * complaints); the click listener maps these positions to drill-down report types.
	 */
	private List<HashMap<String, String>> repStats;
	HashMap<String, String> hmStats;

	ListView _lvReportDetail;
	SharedPreferences prefs;
	TextView _tvHeaderMsg;
	/**
	 * Filled from the summary response and read by renderPieChart when the window gains focus, so
	 * the chart uses whatever values they hold at that moment.
	 */
	int sent = 0, opens = 0, bounces = 0;
	/**
	 * First object of the summary response; null until a non-empty response arrives, and read by
	 * the options dialog and the row click listener.
	 */
	JSONObject objReport;
	int renderFlag = 0;
	float[] values;
	/**
	 * The visible area of the chart container in its own coordinates; ReportGraphview reads its
	 * bottom at construction, so it must be set before renderPieChart runs.
	 */
	Rect rectlv;
	int location[];

	// ///////////////////////////////////////
	// ACTIVITY CALLBACKS
	// ///////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reportdetail_activity);
		// When the helper has no name, onTaskComplete may later set the title from the response's
		// emailName.
		if (EmailApp.helper.getCurrentEmailName() != null)
			setTitle(EmailApp.helper.getCurrentEmailName());
		prefs = getSharedPreferences("com.midara.email",
				Context.MODE_PRIVATE);
		_tvHeaderMsg = (TextView) findViewById(R.id.tvHeaderMsg);
		LoadData();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The inflated menu supplies action_options, which opens the share and navigation dialog.
		getMenuInflater().inflate(R.menu.reportdetail_menu, menu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
		case R.id.action_options:
			showOptionsDialog();
			break;
		case android.R.id.home:
			finish();
			break;

		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Only gaining focus triggers measuring and drawing; losing focus does nothing.
		if (hasFocus) {
			LinearLayout llPieChart = (LinearLayout) findViewById(R.id.llPieChart);
			rectlv = new Rect();
			location = new int[2];
			// The window location is only logged; the drawing uses rectlv alone.
			llPieChart.getLocationInWindow(location);
			llPieChart.getLocalVisibleRect(rectlv);
			Log.d("LL LOCATION", String.format(
							"location x = %d | location y = %d", location[0],
							location[1]));
			Log.d("LL RECT", String.format(
							"rect left = %d | rect top = %d | rect right = %d | rect bottom = %d",
							rectlv.left, rectlv.top, rectlv.right,
							rectlv.bottom));
			Log.d("", "render flag = " + String.valueOf(renderFlag));
			// After the options dialog has set renderFlag to 1, returning to this screen keeps the
			// chart already in place instead of rebuilding it.
			if (renderFlag == 0) {
				renderPieChart(sent, opens, bounces);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Builds the share links from objReport. If a key is missing, or no summary has loaded, the
	 * links that depend on it stay empty strings.
	 */
	private void showOptionsDialog() {
		String s_url = "", t_url = "", f_url = "";
		try {
			if (objReport != null) {
				s_url = objReport.getString("shareURL");
				// The share URL and subject are URL-encoded separately because both go into query
				// parameters of the share links.
				String shareURL = URLEncoder.encode(s_url, "UTF-8");
				String subject = URLEncoder.encode(
						objReport.getString("subject"), "UTF-8");
				// The status text is "shareURL - subject", encoded as a single parameter value.
				String twitterStr = URLEncoder.encode(String.format("%s - %s",
						s_url, objReport.getString("subject")), "UTF-8");
				t_url = "http://twitter.com/home?source=Benchmark+Email&status="
						+ twitterStr;
				f_url = String.format(
						"http://www.facebook.com/sharer.php?u=%s&t=%s", shareURL,
						subject);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Final copies are needed so the anonymous click listener can read the links built above.
		final String share_url = s_url, tw_url = t_url, fb_url = f_url;

		String[] items = { getString(R.string.resend),
				getString(R.string.opens_by_loc),
				getString(R.string.view_archive),
				getString(R.string.post_twitter),
				getString(R.string.post_facebook) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.select));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Set before any choice is handled, so the focus regained on coming back from the
				// started activity does not redraw the chart.
				renderFlag = 1;
				switch (item) {
				case 0:
					// Resend
					dialog.cancel();
					Intent intentResend = new Intent(
							ReportDetail_Activity.this,
							Resend_Activity.class);
					intentResend.putExtra("emailResend", 3);
					startActivity(intentResend);
					break;
				case 1:
					// opens by location
					dialog.cancel();
					Intent intentOpensByLoc = new Intent(
							ReportDetail_Activity.this,
							OpensByLocation_Activity.class);
					startActivity(intentOpensByLoc);
					break;
				case 2:
					// view archive
					dialog.cancel();
					Intent intentWebArchive = new Intent(
							ReportDetail_Activity.this,
							WebUrl_Activity.class);
					intentWebArchive.putExtra("external_url", share_url);
					startActivity(intentWebArchive);
					break;
				case 3:
					// post twitter
					dialog.cancel();
					Intent intentWebTwitter = new Intent(
							ReportDetail_Activity.this,
							WebUrl_Activity.class);
					intentWebTwitter.putExtra("external_url", tw_url);
					startActivity(intentWebTwitter);
					break;
				case 4:
					// post to facebook
					dialog.cancel();
					Intent intentWebFacebook = new Intent(
							ReportDetail_Activity.this,
							WebUrl_Activity.class);
					intentWebFacebook.putExtra("external_url", fb_url);
					startActivity(intentWebFacebook);
					break;
				default:
					dialog.cancel();
				}
			}
		});
		AlertDialog optionsDialog = builder.create();
		// Dismissal covers the back key and taps outside the dialog as well, so those also stop
		// the redraw on focus.
		optionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				renderFlag = 1;
			}
		});
		optionsDialog.show();
	}

	// ///////////////////////////
	// CUSTOM FUNCTIONS
	// ///////////////////////////

	private void LoadData() {
		// Resets the flag so the next focus gain draws the pie chart.
		renderFlag = 0;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("token", prefs.getString(
				"API_Token", "")));
		nameValuePairs.add(new BasicNameValuePair("emailid", EmailApp.helper
				.getCurrentReportID()));
		new APIAsync(this, "Loading...").execute("reportGetSummary",
				nameValuePairs);
	}

	private void renderList() {
		_lvReportDetail = (ListView) findViewById(R.id.lvReportDetail);

		ItemsAdapter itemsAdapter = new ItemsAdapter(this,
				R.layout.report_item, repStats);
		_lvReportDetail.setAdapter(itemsAdapter);
		// A failed parse leaves count at 0 and mailSent at "0", e.g. when no summary arrived the
		// clicks row holds "" and objReport is null, so both reads fail.
		_lvReportDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				int count = 0;
				String mailSent = "0";
				try {
					count = Integer.parseInt(repStats.get(position).get("COUNT"));
					mailSent = objReport.getString("mailSent");
				} catch (Exception e) {
				}
				Log.e("", "hash map count = " + count);
				Intent intentReportDrill = new Intent(
						ReportDetail_Activity.this,
						ReportDrillDown_Activity.class);
				// Positions 0 to 4 map to report types 1 to 5; position 5, the complaints row,
				// starts the drill-down with no reportType extra.
				if (position == 0)
					intentReportDrill.putExtra("reportType", 1);
				if (position == 1)
					intentReportDrill.putExtra("reportType", 2);
				if (position == 2)
					intentReportDrill.putExtra("reportType", 3);
				if (position == 3)
					intentReportDrill.putExtra("reportType", 4);
				if (position == 4)
					intentReportDrill.putExtra("reportType", 5);
				intentReportDrill.putExtra("reportCount", count);
				intentReportDrill.putExtra("mailSent", mailSent);
				startActivity(intentReportDrill);
			}
		});
	}

	/**
	 * Scales the array in place into pie angles that total 360 and returns the same array, e.g.
	 * {50, 10, 40} (total 100) becomes {180, 36, 144}. An all-zero or negative total leaves the
	 * values unchanged.
	 */
	private float[] calculateData(float data[]) {

		float total = 0.0f;
		for (int i = 0; i < data.length; i++) {

			total = total + data[i];
		}

		if (total > 0) {
			for (int i = 0; i < data.length; i++) {

				data[i] = 360 * (data[i] / total);
			}
		} else {

			return data;
		}
		return data;
	}

	/**
	 * Percentages use integer division before being stored as floats, so they truncate. For
	 * example, with sent 200, opens 45 and bounces 5, the values are 22, 2 and 75. These total 99,
	 * and calculateData then rescales them to angles of about 80, 7.3 and 272.7 degrees. With sent
	 * at 0, all three values stay 0.
	 */
	public void renderPieChart(int sent, int opens, int bounces) {
		// //////////// pie chart
		float openPercent = 0;
		float bouncesPercent = 0;
		float unopensPercent = 0;
		if (sent > 0) {
			openPercent = (opens * 100) / sent;
			bouncesPercent = (bounces * 100) / sent;
			int unopens = sent - (opens + bounces);
			unopensPercent = (unopens * 100) / sent;
		}

		TextView _tvOpenRate = (TextView) findViewById(R.id.tvOpenRate);
		TextView _tvBounceRate = (TextView) findViewById(R.id.tvBounceRate);
		TextView _tvUnopenRate = (TextView) findViewById(R.id.tvUnopenRate);

		_tvOpenRate.setText(String.format("%d %%", (int) openPercent));
		_tvBounceRate.setText(String.format("%d %%", (int) bouncesPercent));
		_tvUnopenRate.setText(String.format("%d %%", (int) unopensPercent));

		values = new float[3];
		values[0] = openPercent;
		values[1] = bouncesPercent;
		values[2] = unopensPercent;

		LinearLayout llPieChart = (LinearLayout) findViewById(R.id.llPieChart);
		values = calculateData(values);
		ReportGraphview graphview = new ReportGraphview(
				getApplicationContext(), values);
		// The new chart replaces any drawn before.
		llPieChart.removeAllViews();
		llPieChart.addView(graphview);

	}

	// ///////////////////////////////////////////
	// CUSTOM CLASSES & INTERFACES
	// ///////////////////////////////////////////
	public class ReportGraphview extends View {
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float[] value_degree;
		/**
		 * A square of side rectlv.bottom - 20 anchored at the view's top-left corner, e.g. 280 by
		 * 280 for a bottom of 300. It is evaluated at construction, so rectlv must already be
		 * measured.
		 */
		RectF rectf = new RectF(0, 0, rectlv.bottom - 20, rectlv.bottom - 20);
		/**
		 * Start angle of the next slice, in the degrees drawArc uses, where 0 points to the right.
		 * Each draw starts it again at 0.
		 */
		float startAngle = 0;

		public ReportGraphview(Context context, float[] values) {
			super(context);

			// copy the values into the view's own array
			value_degree = new float[values.length];

			for (int i = 0; i < values.length; i++) {
				value_degree[i] = values[i];
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			startAngle = 0;
			paint.setColor(getResources().getColor(R.color.algae_green));
			canvas.drawArc(rectf, startAngle, value_degree[0], true, paint);
			startAngle += value_degree[0];

			paint.setColor(getResources().getColor(R.color.orange));
			canvas.drawArc(rectf, startAngle, value_degree[1], true, paint);
			startAngle += value_degree[1];

			paint.setColor(getResources().getColor(R.color.butterfly_blue));
			canvas.drawArc(rectf, startAngle, value_degree[2], true, paint);

			// With no opens and no bounces the whole circle is filled with the unopened colour,
			// which also covers the all-zero case, where each sweep above is 0 and nothing is
			// drawn.
			if (value_degree[0] == 0.0f && value_degree[1] == 0.0f) {
				paint.setColor(getResources().getColor(R.color.butterfly_blue));
				canvas.drawArc(rectf, 0, 360, true, paint);
			}

		}
	}

	private class ItemsAdapter extends BaseAdapter {

		LayoutInflater vi;
		List<HashMap<String, String>> items;
		Context con;

		public ItemsAdapter(Context context, int textViewResourceId,
				List<HashMap<String, String>> items) {
			this.items = items;
			con = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// Rows are reused when Android passes one back; the inflater is fetched and
			// report_item inflated only when there is none.
			if (v == null) {
				vi = (LayoutInflater) con
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.report_item, null);
			}

			HashMap<String, String> stats = items.get(position);
			TextView _tvLabel = (TextView) v.findViewById(R.id.tvLabel);
			// The keys LABEL, PERCENT and COUNT match those put by onTaskComplete.
			_tvLabel.setText(stats.get("LABEL"));

			TextView _tvLabelDetails = (TextView) v.findViewById(R.id.tvDetailsLabel);
			_tvLabelDetails.setText(stats.get("PERCENT"));

			TextView _tvDetails = (TextView) v.findViewById(R.id.tvDetails);
			_tvDetails.setText(stats.get("COUNT"));

			return v;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * The click listener reads row data from repStats by position, not through getItem.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

	}

	@Override
	public void onTaskComplete(String result) {
		// Treats an empty response, or one containing the quoted key "error", as a failure.
		if (result.contains("\"error\"") || result.length() == 0) {
			// oops. there's been an api error
			Utils.alertMsg(this, "", getString(R.string.error_fetching_data));
		} else {
			int openpercent = 0, clickpercent = 0, bouncepercent = 0, forwardpercent = 0, unsubpercent = 0, complaintpercent = 0;
			String clicks = "", forwards = "", unsubs = "", complaints = "";
			// parse json object
			ArrayList<JSONObject> arrReportSum = new ArrayList<JSONObject>();
			try {
				// Wraps a single object in brackets so parse_json always receives an array, e.g.
				// {"opens":"3"} becomes [{"opens":"3"}].
				if (!result.startsWith("[")) {
					result = "[" + result + "]";
				}
				arrReportSum = Utils.parse_json(result);
				// With no summary, sent is set to 0 while opens and bounces keep their earlier
				// values, which are 0 on the first load; the rows below are still built, with zero
				// percentages and empty counts.
				if (arrReportSum.size() == 0) {
					// no summary items
					sent = 0;
					Utils.alertMsg(this, "",
							"No Data available for the campaign yet");
				} else {
					objReport = arrReportSum.get(0);

					if (EmailApp.helper.getCurrentEmailName() == null
							|| EmailApp.helper.getCurrentEmailName().length() == 0)
						setTitle(objReport.getString("emailName"));

					String deliveredDate = Utils.formatDate(
							objReport.getString("scheduleDate"), "MMM dd yyyy, hh:mm a");
					// Counts arrive as strings; a missing key or non-numeric text throws and is
					// handled by the catch at the end.
					sent = Integer.parseInt(objReport.getString("mailSent"));
					opens = Integer.parseInt(objReport.getString("opens"));
					bounces = Integer.parseInt(objReport.getString("bounces"));

					clicks = objReport.getString("clicks");
					forwards = objReport.getString("forwards");
					unsubs = objReport.getString("unsubscribes");
					complaints = objReport.getString("abuseReports");

					_tvHeaderMsg
							.setText(String.format("%d Emails " + getString(R.string.sent_on) +
									" %s %s",
									sent, deliveredDate, objReport.getString("timezone")));

					// Guards every percentage against division by zero, e.g. with sent 400 and
					// clicks 30 the click rate is 3000 / 400 = 7, truncated.
					if (sent > 0) {
						openpercent = (opens * 100) / sent;
						clickpercent = (Integer.parseInt(objReport.getString("clicks")) * 100)
								/ sent;
						forwardpercent = (Integer.parseInt(objReport
								.getString("forwards")) * 100) / sent;
						bouncepercent = (bounces * 100) / sent;
						unsubpercent = (Integer.parseInt(objReport
								.getString("unsubscribes")) * 100) / sent;
						complaintpercent = (Integer.parseInt(objReport
								.getString("abuseReports")) * 100) / sent;
					}
				}
				// save summary report items into list
				repStats = new ArrayList<HashMap<String, String>>();
				hmStats = new HashMap<String, String>();
				hmStats.put("LABEL", getString(R.string.opens));
				hmStats.put("COUNT", String.valueOf(opens));
				hmStats.put("PERCENT", String.format("%d %%", openpercent));
				repStats.add(hmStats);
				hmStats = new HashMap<String, String>();
				hmStats.put("LABEL", getString(R.string.clicks));
				hmStats.put("COUNT", clicks);
				hmStats.put("PERCENT", String.format("%d %%", clickpercent));
				repStats.add(hmStats);
				hmStats = new HashMap<String, String>();
				hmStats.put("LABEL", getString(R.string.forwards));
				hmStats.put("COUNT", forwards);
				hmStats.put("PERCENT", String.format("%d %%",
						forwardpercent));
				repStats.add(hmStats);
				hmStats = new HashMap<String, String>();
				hmStats.put("LABEL", getString(R.string.bounces));
				hmStats.put("COUNT", String.valueOf(bounces));
				hmStats.put("PERCENT", String.format("%d %%", bouncepercent));
				repStats.add(hmStats);
				hmStats = new HashMap<String, String>();
				hmStats.put("LABEL", getString(R.string.unsubscribes));
				hmStats.put("COUNT", unsubs);
				hmStats.put("PERCENT", String.format("%d %%", unsubpercent));
				repStats.add(hmStats);
				hmStats = new HashMap<String, String>();
				hmStats.put("LABEL", getString(R.string.complaints));
				hmStats.put("COUNT", complaints);
				hmStats.put("PERCENT", String.format("%d %%", complaintpercent));
				repStats.add(hmStats);

				renderList();

			} catch (Exception e) {
				Utils.alertMsg(this, "", getString(R.string.error_fetching_data));
			}

		}
	}

}
