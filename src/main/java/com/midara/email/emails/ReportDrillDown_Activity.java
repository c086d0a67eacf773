/*
 * Shows one page of a report's recipient list for the current email, fetched from the server 50
 * rows at a time, with previous and next paging. onCreate reads the report count, report type and
 * sent total from the launching intent, picks the API method name and title from the type, and
 * then calls LoadData. LoadData sends the page request with this activity as the listener.
 * onTaskComplete parses the reply into reportDDArray, and renderPaging and renderList then redraw
 * the pager and the list. Next_Click and Prev_Click move currentPage by one and reload.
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

public class ReportDrillDown_Activity extends Activity  implements AsyncTaskCompleteListener
{
	//current page and records info
    int currentPage, totalRecords, currentRows, pageSize; 

    SharedPreferences prefs;
    int _reportType = 0;
    String _reportName = "";
    String _title = "";
    String _subtitle = "";

    
	ListView _lvReportDrillDown;
	Button _btnPrev, _btnNext, _btnPage;

	ArrayList<JSONObject> reportDDArray;


    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_drilldown_activity);

        prefs = getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);
        
		_btnPrev = (Button) findViewById(R.id.btnPrevPage);
		_btnNext = (Button) findViewById(R.id.btnNextPage);
        _btnPage = (Button) findViewById(R.id.btnCurrentPage);

        currentPage = 1;
		totalRecords = 0;
        currentRows = 0;
        pageSize = 50;

        //set default title
        _title = getString(R.string.reports);
        
        //read data from intent
    	Intent intent = this.getIntent();
		
		totalRecords = intent.getIntExtra("reportCount", 0);
		_reportType = intent.getIntExtra("reportType", 0);
        int totalContacts = Integer.parseInt(intent.getStringExtra("mailSent"));
        // Integer division truncates: 30 opens out of 120 sent gives 30 * 100 / 120 = 25, and 1
        // out of 3 gives 33.
        int readPercent = totalRecords * 100 / totalContacts; 

        // With the example above the subtitle reads "25% (30 ", then the contact string, then
        // "s)". The "s" is dropped only when totalRecords is 1.
        _subtitle = String.format("%d%% (%d " + getString(R.string.contact) + "%s)", readPercent, totalRecords, (totalRecords == 1 ? "" : "s"));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	this.getActionBar().setSubtitle(_subtitle);

		// Types 1 to 5 each pick an API method and a title. Any other value leaves _reportName
		// empty and keeps the default reports title.
		if(_reportType == 1)
		{ 
			_reportName = "reportGetOpens";
	        _title = getString(R.string.opens_report);
		}
			
		if(_reportType == 2)
		{
			_reportName = "reportGetClickEmails";
	        _title = getString(R.string.click_report);
		}

		if(_reportType == 3)
		{
            _reportName = "reportGetForwards";
            _title = getString(R.string.forward_report);
		}
		
		if(_reportType == 4)
		{ 
            _reportName = "reportGetBounces";
            _title = getString(R.string.bounce_report);
		}
			
		if(_reportType == 5)
		{
            _reportName = "reportGetUnsubscribes";
            _title = getString(R.string.unsubscribe_report);			
		}

        this.setTitle(_title);

		
        LoadData();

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
	 * Builds the request for currentPage with the stored API token and the report ID held by
	 * EmailApp.helper, and sends orderBy and sortOrder empty. This activity is passed to APIAsync
	 * as the listener, so the reply is handled in onTaskComplete.
	 */
	private void LoadData()
    {
        String pageNumber = String.valueOf(currentPage);
        String spageSize = String.valueOf(pageSize);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
        nameValuePairs.add(new BasicNameValuePair("emailID", EmailApp.helper.getCurrentReportID()));
        nameValuePairs.add(new BasicNameValuePair("pageNumber", pageNumber));
        nameValuePairs.add(new BasicNameValuePair("pageSize", spageSize));
        nameValuePairs.add(new BasicNameValuePair("orderBy", ""));
        nameValuePairs.add(new BasicNameValuePair("sortOrder", ""));
    	new APIAsync(this, "Loading...").execute(_reportName, nameValuePairs);	
    }


    /**
     * There is no bounds check here. renderPaging hides Next on the last page and Prev on the
     * first, and that keeps currentPage between 1 and the page count.
     */
    public void Next_Click(View v)
    {
        currentPage++;
        LoadData();
    }

    public void Prev_Click(View v)
    {
        currentPage--;
        LoadData();
    }

    /**
     * With no records the pager is hidden and a no-details message is shown. With records that fit
     * on one page the pager is only hidden.
     */
    private void renderPaging()
    {
        LinearLayout _llPaging = (LinearLayout) findViewById(R.id.llPaging);

        Log.e("", "total records ="+totalRecords);
    	if(totalRecords == 0)
    	{
    		_llPaging.setVisibility(View.GONE);
    		Utils.alertMsg(this, "",  getString(R.string.no_details_are_present));
    		return;
    	}
    	else
    	{
            if(totalRecords <= pageSize)
            {
                _llPaging.setVisibility(View.GONE);
            }
            else
            {
                _llPaging.setVisibility(View.VISIBLE);
                // Ceiling division: 120 records at 50 per page gives 120 / 50 = 2 pages, and since
                // 120 > 100 one more page is added, giving 3.
                int totalpages = totalRecords / pageSize;
                if(totalRecords > (pageSize * totalpages))
                    totalpages += 1;
                // On page 3 of that example the start is 2 * 50 + 1 = 101 and the end of 150 is
                // clamped to 120. The label reads "101 - 120 of 120", Prev shows and Next is
                // hidden.
                int startrecord = ((currentPage - 1) * pageSize) + 1;
                int endrecord =  startrecord + pageSize - 1;
                if(endrecord > totalRecords)
                    endrecord = totalRecords;

                _btnPage.setText(String.format("%d - %d of %d", startrecord,endrecord,totalRecords));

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
    }


    /**
     * A new adapter is built on each load, so the list holds only the rows of the latest page.
     */
    private void renderList()
    {    
        //get listview
        _lvReportDrillDown = (ListView) findViewById(R.id.lvReportDrillDown);

		ItemsAdapter itemsAdapter = new ItemsAdapter(this, R.layout.listview_item, reportDDArray);
        _lvReportDrillDown.setAdapter(itemsAdapter);
    }



    /**
     * Shows each parsed object's "email" value in a listview_item row, with imageView1 hidden.
     */
    private class ItemsAdapter extends BaseAdapter
    {
        ArrayList<JSONObject> items;
        LayoutInflater vi;
        Context con;

        public ItemsAdapter(Context context, int textViewResourceId,
                ArrayList<JSONObject> items) {
            
            this.items = items;
            this.con = context;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
	        // A recycled row is reused as it is; a new listview_item is inflated only when
	        // convertView is null.
	        if (v == null) {
	            vi = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.listview_item, null);
	        }

	        //fill list
	        try
	        {
				// Any JSON error, such as a missing "email" key, is swallowed, and the row is
				// returned with whatever text it already had.
				JSONObject objReport = items.get(position);

                TextView _tvEmailName = (TextView)v.findViewById(R.id.tvEmailName);
           

	        	_tvEmailName.setText(objReport.getString("email"));

                v.findViewById(R.id.imageView1).setVisibility(View.GONE);
                
	        }
	        catch(Exception ex) {}

	        return v;
		}
    }
    

    
    /**
     * The list is reset first, so a parse failure skips both render steps and leaves the previous
     * adapter on screen. An error reply is shown and changes nothing.
     */
    @Override
    public void onTaskComplete(String result) 
    {
    	reportDDArray = new ArrayList<JSONObject>();
        // Any reply that contains a quote followed by "error" counts as a failure. This check runs
        // before any parsing.
        if (result.contains("\"error"))
        {
            Utils.alertMsg(this, "", getString(R.string.error_fetching_data));
            return;
        }

        try 
    	{        
            reportDDArray = Utils.parse_json(result);

            //renderPaging
            renderPaging();

    		//renderList
            renderList();


        }
        catch(Exception e)
        {}
    }    

}
