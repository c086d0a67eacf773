/*
 * Shows a paged list of scheduled emails fetched from the email API and opens the editor for the
 * one tapped. Each page load is two chained requests: getTotalRecords asks for the count, then
 * onTaskComplete stores it and calls LoadData for one page. The page reply fills
 * scheduledListArray, and renderPaging and renderList then draw it. The flag field records which
 * request is pending, so onTaskComplete knows how to read the reply, and the chosen email's id
 * reaches the edit screen through EmailApp.helper.
 */
package com.midara.email.emails;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

public class ScheduledList_Activity extends Activity implements AsyncTaskCompleteListener {

	//UI variables
	Button _btnNext, _btnPrev, _btnPage;
	TextView _tvPagePosition;
	ListView _lvScheduledList;
	
	//Paging variables
	int totalRecords, pageSize, currentRows, currentPage;
	
	//array list
	ArrayList<JSONObject> scheduledListArray;
	
	//shared prefrence
	SharedPreferences prefs;
	
	//flag
	int flag = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scheduledlist_activity);
		setTitle(getString(R.string.scheduled_emails));
		
		prefs = getSharedPreferences("com.midara.email", MODE_PRIVATE);
		
		_btnNext = (Button)findViewById(R.id.btnNextPage);
		_btnPrev = (Button)findViewById(R.id.btnPrevPage);
		_btnPage = (Button)findViewById(R.id.btnCurrentPage);
		
		currentPage = 1; 
		totalRecords = 0;
		currentRows = 0;
		pageSize = 10;
		// Starts the count-then-page chain for page 1; the list stays empty until both replies
		// have arrived.
		getTotalRecords();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			ActionBar ab = getActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean retValue;
	    
	    switch (item.getItemId())
	    {
		    case android.R.id.home:
			    // Leaving through the home button resets the shared current email id to empty
			    // before closing.
			    EmailApp.helper.setEmailID("");
		    	finish();
			    retValue = true;
			    break;
	    
	    	default:
	    		retValue = super.onOptionsItemSelected(item);
	    }
	    return retValue;
	}
	
	/**
	 * Next and Prev only move the page number, and each change reruns the count request, so the
	 * page is fetched against a fresh total; renderPaging hides Prev on page 1 and Next on the
	 * last page.
	 */
	public void Next_Click(View view) 	{
		currentPage = currentPage + 1;
		getTotalRecords();
	}
	public void Prev_Click(View view) 	{
		currentPage = currentPage - 1;
		getTotalRecords();
	}
	/**
	 * Tapping the position button refetches the count and the current page without moving.
	 */
	public void Page_Click(View view) {
		getTotalRecords();
	}

	private void getTotalRecords() 	{
		// Set before the request starts so that its reply is read as a count.
		flag = 1;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
		nameValuePairs.add(new BasicNameValuePair("filter", ""));
		// Both requests send status 1 with an empty filter, so the count and the pages describe
		// the same set of emails.
		nameValuePairs.add(new BasicNameValuePair("status", "1"));
	
		APIAsync asyncGetCount = new APIAsync(this, "Loading..");
		asyncGetCount.execute("emailGetCount", nameValuePairs);		
	}
	
	private void LoadData() {
		flag = 2;
		String pageNumber = String.valueOf(this.currentPage);
		String spageSize = String.valueOf(this.pageSize);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
		nameValuePairs.add(new BasicNameValuePair("filter", ""));
		nameValuePairs.add(new BasicNameValuePair("status", "1"));
		// pageNumber is the 1-based currentPage; for example, page 3 with size 10 asks for rows 21
		// to 30.
		nameValuePairs.add(new BasicNameValuePair("pageNumber", pageNumber));
		nameValuePairs.add(new BasicNameValuePair("pageSize", spageSize ));
		nameValuePairs.add(new BasicNameValuePair("orderBy", "" ));
		nameValuePairs.add(new BasicNameValuePair("sortOrder", "" ));
		
		new APIAsync(this, "Loading...").execute("emailGet", nameValuePairs);
	}
	private void renderPaging() {
		LinearLayout _llPaging = (LinearLayout)findViewById(R.id.llPaging);
			
		// Zero records hides the pager and shows an alert; a total that fits on one page only
		// hides the pager.
		if (this.totalRecords == 0)
		{
			_llPaging.setVisibility(View.GONE);
			Utils.alertMsg(this, "", "No scheduled emails present");
		}
		else if (this.totalRecords <= this.pageSize) 
		{
			_llPaging.setVisibility(View.GONE);
		}
		else 
		{
			// do some paging handling
			_llPaging.setVisibility(View.VISIBLE);
	    	
	    	//current page position
	    	int totalpages = totalRecords / pageSize;
	    	// Rounds up: 23 records at 10 per page gives 2 pages, and 23 > 20 adds a third.
	    	if (totalRecords > pageSize * totalpages)
	    		totalpages = totalpages + 1;
	    	
	    	// On page 3 of 23 records, start is 21 and end is 30, capped to 23, so the button
	    	// reads 21 - 23 of 23.
	    	int startrecord = (currentPage - 1) * pageSize + 1;
	    	int endrecord = startrecord + pageSize - 1;
	    	if (endrecord > totalRecords)
	    		endrecord = totalRecords;
	    	
	    	String sPosition = String.format("%d - %d of %d", 
	    			startrecord, endrecord, totalRecords);
	    	
	    	_btnPage.setText(sPosition);
	    	
	    	// INVISIBLE, unlike GONE, keeps the button's space in the layout.
	    	if (currentPage > 1) {
	    		_btnPrev.setVisibility(View.VISIBLE);
	    	}else {
	    		_btnPrev.setVisibility(View.INVISIBLE);
	    	}
	    	
	    	if(currentPage < totalpages) {
	    		_btnNext.setVisibility(View.VISIBLE);
	    	}else {
	    		_btnNext.setVisibility(View.INVISIBLE);
	    	}
	    	
		}
	}
	
	public void renderList() {
		_lvScheduledList = (ListView)findViewById(R.id.lvScheduledList);
		// A new adapter over the current array is set on every load, replacing the previous page's
		// rows.
		ItemsAdapter itemsadapter = new ItemsAdapter(this,R.layout.listview_item, scheduledListArray); 
		_lvScheduledList.setAdapter(itemsadapter);
		
		_lvScheduledList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	        	// The finally block opens EditSchedule_Activity even if reading the id fails, and
	        	// in that case EmailApp.helper keeps whatever id it already held.
	        	try {
	        		JSONObject objEmail = scheduledListArray.get(position);
	        		EmailApp.helper.setEmailID(objEmail.getString("id"));
	        	} catch (Exception ex) {
	        		ex.printStackTrace();
	        	} finally {
		        	Intent editscheduleIntent = new Intent(ScheduledList_Activity.this,EditSchedule_Activity.class);
		            startActivity(editscheduleIntent);
	        	}
	        }
	    });
	}
	
	/**
	 * Shows each JSON object's emailName in a listview_item row, reading the list reference passed
	 * in.
	 */
	private class ItemsAdapter extends BaseAdapter {
		
		ArrayList<JSONObject> items;
		LayoutInflater vi;
		Context con;
		
        public ItemsAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> objects ) {
        	this.items = objects;
        	con = context;       
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = convertView;        
                   
            // A recycled row is reused as it is; only a null convertView inflates a new one.
            if (v == null) {
                vi = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.listview_item, null);
            }
            
            // If emailName is missing, the exception is ignored and the row is returned without
            // new text.
            try {
	            JSONObject objDrafts = items.get(position);
	            TextView _tvEmailName = (TextView)v.findViewById(R.id.tvEmailName);
	            _tvEmailName.setText(objDrafts.getString("emailName"));
            }catch(Exception ex) {
            	
            }
          return v;                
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
			return position;
		}

    }

	@Override
	public void onTaskComplete(String result) {
		// A reply containing a quoted key beginning with error counts as failure for either step,
		// and the chain stops there.
		if (result.contains("\"error"))
		{
			Utils.alertMsg(ScheduledList_Activity.this, "", "Error occured while fetching data. Please try again later.");
		}
		else 
		{
			if (flag == 1)
			{
				//Get total Records
				totalRecords = Integer.parseInt(result);
				//call load function
				LoadData();				
			}
			else if (flag == 2)
			{
				//Load data, then render paging and the list if it parsed successfully
				scheduledListArray = new ArrayList<JSONObject>();
				try {
					// A reply that does not parse as JSON skips both renders and shows the fetch
					// error instead.
					scheduledListArray = Utils.parse_json(result);
					renderPaging();
					renderList();				
				} catch (Exception ex) {
					Utils.alertMsg(ScheduledList_Activity.this, "", getString(R.string.error_fetching_data));
				}
			}
		}
	}
}
