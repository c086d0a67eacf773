/*
 * Shows the user's sent email reports as a paged list and opens a tapped report in
 * ReportDetail_Activity. Every page load is two chained requests. getTotalRecords asks
 * "reportGetCount" for the total. When that answer reaches onTaskComplete with flag 1, the total
 * is stored and LoadData runs, which sets flag 2 and asks "reportGet" for currentPage. The flag
 * field is all that tells the two answers apart, so the requests rely on running one after the
 * other. Once the page arrives, renderPaging sizes the controls from totalRecords and renderList
 * binds the parsed rows.
 */
package com.midara.email.emails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SentList_Activity extends Activity implements AsyncTaskCompleteListener {

	SharedPreferences prefs;
	ListView _lvSentList;
	
	// paging controls
	Button _btnNext;
	Button _btnPrev;
	Button _btnPage;
	TextView _tvPagePosition;
		
	/**
	 * 1-based page number sent as pageNumber; only the Next and Prev handlers change it.
	 */
	int currentPage;
	// current records in list
	int currentRows;
	
    /**
     * Rows per page, fixed at 50 in onCreate; a total at or below it also hides the paging bar.
     */
    int pageSize;	
	
	/**
	 * Total from the latest count answer; renderPaging uses it together with the page just loaded.
	 */
	int totalRecords;
	
	// array for sent list
	ArrayList<JSONObject> sentListArray;
	
	// flag for type of data fetched
	// 1. total records
	// 2. page data
	int flag = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.sentlist_activity);
		setTitle(getString(R.string.sent_emails));
				
		// preference object
		prefs = getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);
		
		_btnNext = (Button) findViewById(R.id.btnNextPage);
		_btnPrev = (Button) findViewById(R.id.btnPrevPage);
		_btnPage = (Button) findViewById(R.id.btnCurrentPage);
		
		currentPage = 1;
		totalRecords = 0;
		currentRows=0;
		pageSize=50;
		
		// function to get the total records in list
		getTotalRecords();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
    	super.onCreateOptionsMenu(menu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			getActionBar().setDisplayHomeAsUpEnabled(true);
	       return true;
	       
	       
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Clears the report and email IDs that a list tap stores in EmailApp.helper, so
				// they no longer hold the last tapped report.
				EmailApp.helper.setEmailID("");
				EmailApp.helper.setCurrentReportID("");
				finish();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public void Next_Click(View v)
	{
		
		// The page moves before the request, so LoadData sends the new number; the count is
		// fetched again on every move rather than reused.
		currentPage++;
		getTotalRecords();
		
	}
	
	public void Prev_Click(View v)
	{
		
		// Same chain as Next_Click with the page moved back; renderPaging hides Prev on page 1.
		currentPage--;
		getTotalRecords();
		
	}
	
	public void Page_Click(View v)
	{
		
		// Reloads the current page without changing currentPage, refreshing both the count and the
		// rows.
		getTotalRecords();
		
	}
	
	/*
	 * function to get the total records in the list
	 */
	private void getTotalRecords()
	{
		
		// Without a connection only an alert is shown, and flag keeps its old value.
		if(Utils.isNetworkAvailable(SentList_Activity.this))
		{
			// Marks the awaited answer as the count, which onTaskComplete reads with
			// Integer.parseInt.
			flag = 1;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();			
			// The token saved under API_Token, or an empty string if none is stored.
			nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
			nameValuePairs.add(new BasicNameValuePair("filter", ""));
			
			APIAsync asyncGetCount = new APIAsync(SentList_Activity.this, "Loading..");
			
			asyncGetCount.execute("reportGetCount", nameValuePairs);
		}
		else
		{
			Utils.alertMsg(SentList_Activity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));
		}
	
	}
	
	/*
	 * fetch the data from server for particular page
	 */
	private void LoadData()
	{
		
		// Set before executing so onTaskComplete routes the reply to parsing and rendering;
		// LoadData is reached only from there, after a successful count.
		flag = 2;
		
		String pageNumber = String.valueOf(currentPage);
		String spageSize = String.valueOf(pageSize);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();			
		nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
		nameValuePairs.add(new BasicNameValuePair("filter", ""));
		nameValuePairs.add(new BasicNameValuePair("pageNumber", pageNumber));
		nameValuePairs.add(new BasicNameValuePair("pageSize", spageSize));
		nameValuePairs.add(new BasicNameValuePair("orderBy", ""));
		nameValuePairs.add(new BasicNameValuePair("sortOrder", ""));
		
		APIAsync asyncGetList = new APIAsync(SentList_Activity.this, "Loading...");
		asyncGetList.execute("reportGet", nameValuePairs);
	}
	
	/*
	 * function to render the paging buttons on bottom of the page
	 */
	private void renderPaging()
	{
		
		LinearLayout _llPaging = (LinearLayout) findViewById(R.id.llPaging);
		
		// Zero records hides paging and tells the user the list is empty; a total that fits on one
		// page only hides it.
		if(totalRecords == 0)
		{
			_llPaging.setVisibility(View.GONE);
			Utils.alertMsg(SentList_Activity.this, "", "No sent emails present");
		}
		else if(totalRecords <= pageSize)
		{
			_llPaging.setVisibility(View.GONE);
		}
		else
		{
			_llPaging.setVisibility(View.VISIBLE);
			
			// paging information
			int totalpages = totalRecords/pageSize;
			// Rounds the page count up: 120 records at 50 per page gives 120/50 = 2, and since 120
			// > 100 a third page is added.
			if(totalRecords > (pageSize*totalpages))
				totalpages++;
			
			// On page 3 of that example, start = 2*50+1 = 101 and end = 150, clamped to 120. The
			// button reads "101 - 120 of 120", Prev shows and Next is hidden.
			int startrecord = ((currentPage-1)*pageSize) + 1;
			int endrecord = startrecord + pageSize - 1;
			if(endrecord > totalRecords)
				endrecord = totalRecords;
			
			_btnPage.setText(String.format("%d - %d of %d", startrecord, endrecord, totalRecords));
			
			if(currentPage > 1)
				_btnPrev.setVisibility(View.VISIBLE);
			else
				_btnPrev.setVisibility(View.INVISIBLE);
			
			if(currentPage < totalpages)
				_btnNext.setVisibility(View.VISIBLE);
			else
				_btnNext.setVisibility(View.INVISIBLE);						
			
		}
		
	}
	
	public void renderList()
	{
		_lvSentList = (ListView) findViewById(R.id.lvSentList);
		
		ItemsAdapter itemsadapter;
		
		// A new adapter wraps the freshly parsed sentListArray on every page load; ItemsAdapter
		// ignores the layout argument and inflates list_subtitle_item itself.
		itemsadapter = new ItemsAdapter(SentList_Activity.this, R.layout.list_subtitle_item, sentListArray);			
		_lvSentList.setAdapter(itemsadapter);
						
		// Click positions index sentListArray directly because the adapter shows its rows in the
		// same order.
		_lvSentList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId)
			{
				// A missing id or emailName makes getString throw; the exception is swallowed, so
				// the tap does nothing.
				try
				{
					JSONObject objList;
					objList = sentListArray.get(position);
					
					// Both helper IDs take the same "id" value of the tapped report, and both names its
					// emailName.
					EmailApp.helper.setCurrentReportID(objList.getString("id"));
					EmailApp.helper.setEmailID(objList.getString("id"));
					EmailApp.helper.setCurrentEmailName(objList.getString("emailName"));
					EmailApp.helper.setEmailName(objList.getString("emailName"));
					
					Intent intentReportDetail = new Intent(SentList_Activity.this, ReportDetail_Activity.class);
					startActivity(intentReportDetail);
					
				}
				catch(Exception ex)
				{
					
				}
				
			}
			
		});
	}
	
	/**
	 * Binds each report JSON to a row with its email name, schedule date and an A/B marker,
	 * reading items by position.
	 */
	private class ItemsAdapter extends BaseAdapter 
	{
		ArrayList<JSONObject> items;
		
		Context con;
		
		public ItemsAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) 
		{
			this.items = items;
			con = context;
		}
		
		@Override
		public int getCount() 
		{
			return items.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		LayoutInflater vi;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			JSONObject objlist;
			
			View v = convertView;
			
			// Recycled rows are reused as given; only a missing view is inflated, with the
			// inflater fetched then and kept in vi.
			if (v == null) 
			{
				vi = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_subtitle_item, null);
			}
			
			try 
			{
				objlist = items.get(position);
				
				TextView _tvEmailName = (TextView) v.findViewById(R.id.tvLabel);
				_tvEmailName.setText(objlist.getString("emailName"));
				
				TextView _tvDate = (TextView) v.findViewById(R.id.tvDetailsLabel);
				_tvDate.setText(getString(R.string.sent_on) + " " + objlist.getString("scheduleDate"));
				
				ImageView _imgAB = (ImageView) v.findViewById(R.id.imgAB);
				// isABSplit is read as a string, and only the exact text "true" shows the A/B
				// image; any other value hides it.
				if(objlist.getString("isABSplit").equals("true"))
				{
					_imgAB.setVisibility(View.VISIBLE);
				}
				else
				{
					_imgAB.setVisibility(View.GONE);
				}
			
			} 
			catch (Exception e) 
			{ 
				
			}
			
			return v;
		}
	}

	@Override
	public void onTaskComplete(String result) 
	{
		
		// An empty reply, or any reply containing a quote followed by error, fails either request.
		// The alert ends the chain, so after a failed count no page is requested.
		if(result.contains("\"error") || result.length() == 0)
		{
			Utils.alertMsg(SentList_Activity.this, "", getString(R.string.error_fetching_data));
			return;
		}
		
		if(flag == 1)
		{
			// The count reply must be a bare integer string.
			totalRecords = Integer.parseInt(result);
			
			LoadData();
		}
		else if(flag == 2)
		{
		
			// log the response in chunks
			int maxLogSize = 1000;
			// Logs the reply in 1000-character pieces. A 2500-character reply gives 0-1000,
			// 1000-2000 and 2000-2500; a length that is an exact multiple also logs a final empty
			// piece.
			for(int i = 0; i <= result.length() / maxLogSize; i++) {
			    int start = i * maxLogSize;
			    int end = (i+1) * maxLogSize;
			    end = end > result.length() ? result.length() : end;
			    Log.v("SentList", result.substring(start, end));
			}
			
			sentListArray = new ArrayList<JSONObject>();
			
			try
			{
				// If parsing throws, rendering is skipped and the list keeps its previously bound
				// adapter while the catch shows an alert.
				sentListArray = Utils.parse_json(result);
			
				renderPaging();
				renderList();
			}
			catch(Exception ex)
			{
				Utils.alertMsg(SentList_Activity.this, "", getString(R.string.error_fetching_data));
			}
			
		}
		
	}

	
}
