/*
 * Lists email templates a page at a time, each with its name and a preview image, and opens
 * EmailCompose_Activity with a tapped template's data. getTotalRecords requests
 * "emailTemplateGetCount" with flag 1. onTaskComplete stores the total and calls LoadData, which
 * sets flag 2 and requests "emailTemplateGetList1" in English. The page reply is parsed into JSON
 * objects, wrapped as ImageDetails in mediaItems, and shown through MediaItemAdapter, whose
 * ImageThreadLoader fetches previews. mediaItems is the list that both the adapter and the click
 * handler index by position.
 */
package com.midara.email.emails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.ImageDetails;
import com.midara.email.classes.ImageThreadLoader;
import com.midara.email.classes.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Templates_Activity extends Activity implements AsyncTaskCompleteListener {

	SharedPreferences prefs;
	ListView _lvTemplates;
	
	// paging controls
	Button _btnNext;
	Button _btnPrev;
	Button _btnPage;
	TextView _tvPagePosition;
	
	/**
	 * 1-based page number sent to the list request; only Next_Click and Prev_Click move it.
	 */
	int currentPage;
	// current records in list
	int currentRows;
	
    /**
     * Five templates per page, set in onCreate and used both in the request and in the paging
     * arithmetic.
     */
    int pageSize;	
	
	int totalRecords;
	
	// array for templates
	ArrayList<JSONObject> templatesArray;
	
	// flag for type of data fetched
	// 1. total records
	// 2. page data
	int flag = 1;
	/**
	 * Rebuilt on every page reply; the adapter shows it, and item clicks read from it at the same
	 * position.
	 */
	List<ImageDetails> mediaItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.templates_activity);
		setTitle(getString(R.string.view_templates));
				
		// preference object
		prefs = getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);
		
		_btnNext = (Button) findViewById(R.id.btnNextPage);
		_btnPrev = (Button) findViewById(R.id.btnPrevPage);
		_btnPage = (Button) findViewById(R.id.btnCurrentPage);
		
		currentPage = 1;
		totalRecords = 0;
		currentRows=0;
		pageSize=5;
		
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
				// Up navigation just closes the screen; no EmailApp.helper state is touched here.
				finish();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public void Next_Click(View v)
	{
		
		// Advances first so LoadData sends the new page; the total is requested again on each
		// move.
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
		
		// Refreshes count and rows for the current page without moving it.
		getTotalRecords();
		
	}
	
	/*
	 * function to get the total records in the list
	 */
	private void getTotalRecords()
	{
		
		// With no connection only an alert appears and no request or flag change happens.
		if(Utils.isNetworkAvailable(Templates_Activity.this))
		{
			flag = 1;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();			
			// The count request carries only the token; the list request below adds paging and
			// language.
			nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
			
			APIAsync asyncGetCount = new APIAsync(Templates_Activity.this, "Loading..");
			
			asyncGetCount.execute("emailTemplateGetCount", nameValuePairs);
		}
		else
		{
			Utils.alertMsg(Templates_Activity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));
		}
	
	}
	
	/*
	 * fetch the data from server for particular page
	 */
	private void LoadData()
	{
		
		// Routes the next reply in onTaskComplete to page parsing; it is set before execute so the
		// flag is in place when the reply arrives.
		flag = 2;
		
		String pageNumber = String.valueOf(currentPage);
		String spageSize = String.valueOf(pageSize);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();			
		nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
		nameValuePairs.add(new BasicNameValuePair("pageNumber", pageNumber));
		nameValuePairs.add(new BasicNameValuePair("pageSize", spageSize));
		// The template list is always requested in English.
		nameValuePairs.add(new BasicNameValuePair("language", "en"));		
		
		APIAsync asyncGetList = new APIAsync(Templates_Activity.this, "Loading...");
		asyncGetList.execute("emailTemplateGetList1", nameValuePairs);
	}
	
	/*
	 * function to render the paging buttons on bottom of the page
	 */
	private void renderPaging()
	{
		
		LinearLayout _llPaging = (LinearLayout) findViewById(R.id.llPaging);
		
		// Zero templates hides the paging bar and alerts; a total that fits in one page just hides
		// it.
		if(totalRecords == 0)
		{
			_llPaging.setVisibility(View.GONE);
			Utils.alertMsg(Templates_Activity.this, "", "No templates present");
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
			// Rounds up: 12 templates at 5 per page gives 12/5 = 2, and since 12 > 10 a third page
			// is added.
			if(totalRecords > (pageSize*totalpages))
				totalpages++;
			
			// Page 2 then covers records 6 to 10, and page 3 covers 11 to 15, clamped to 12. The
			// label joins these numbers with the localized "of" string.
			int startrecord = ((currentPage-1)*pageSize) + 1;
			int endrecord = startrecord + pageSize - 1;
			if(endrecord > totalRecords)
				endrecord = totalRecords;
			
			_btnPage.setText(String.format("%d - %d " + getString(R.string.of) + " %d", startrecord, endrecord, totalRecords));
			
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
		_lvTemplates = (ListView) findViewById(R.id.lvTemplates);
		
		MediaItemAdapter itemsadapter;
		
		// MediaItemAdapter inflates the layout passed here for every row.
		itemsadapter = new MediaItemAdapter(Templates_Activity.this, R.layout.list_image_item, mediaItems);			
		_lvTemplates.setAdapter(itemsadapter);
						
		_lvTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) 
	        {
	        	ImageDetails imgdetails = mediaItems.get(position);
	        	
	        	// Clears any link text and URL held in EmailApp.helper before the composer starts.
	        	EmailApp.helper.setCurrentLinkText("");
		    	EmailApp.helper.setCurrentLinkURL("");
		    	
	        	Intent intentCompose = new Intent(Templates_Activity.this, EmailCompose_Activity.class);
	        	// The template's JSON travels as a string in the templatedata extra, so the
	        	// receiver has to parse it back.
	        	intentCompose.putExtra("templatedata", imgdetails.getImageObject().toString());
	        	startActivity(intentCompose);
	        }
	    });
	}

	@Override
	public void onTaskComplete(String result) 
	{
		
		// An empty reply, or one containing a quote followed by error, stops the chain with an
		// alert for either request.
		if(result.contains("\"error") || result.length() == 0)
		{
			Utils.alertMsg(Templates_Activity.this, "", getString(R.string.error_fetching_data));
			return;
		}
		
		if(flag == 1)
		{
			// The count reply must be a bare integer string; a valid one immediately triggers the
			// page request.
			totalRecords = Integer.parseInt(result);
			
			LoadData();
		}
		else if(flag == 2)
		{
			
			templatesArray = new ArrayList<JSONObject>();
			
			try
			{
				templatesArray = Utils.parse_json(result);
				JSONObject objTemp;
				mediaItems = new ArrayList<ImageDetails>();
				// Each template becomes an ImageDetails built from its preview_small URL,
				// template_name and full JSON. A template missing either key throws and sends the
				// whole page to the catch.
				for(int i = 0; i < templatesArray.size(); i++)
				{
					objTemp = templatesArray.get(i);
					
					mediaItems.add(new ImageDetails(objTemp.getString("preview_small"), objTemp.getString("template_name"), "", objTemp));
				}
				
				// Paging is drawn before the list so the controls match the page that was just
				// parsed.
				renderPaging();
				renderList();
			}
			catch(Exception ex)
			{
				Utils.alertMsg(Templates_Activity.this, "", getString(R.string.error_fetching_data));
			}
			
		}
		
	}
	
	/**
	 * Adapter that binds each ImageDetails to a title and a preview image obtained through its
	 * ImageThreadLoader.
	 */
	public class MediaItemAdapter extends ArrayAdapter<ImageDetails> {
	    private static final String TAG = "MediaItemAdapter";     // Used for logging.
	// Keeps a reference to the layout we'll use for each new row in the list view.
	    private int resourceId = 0;
	// Helper for loading images in the background.
	    private ImageThreadLoader imageLoader = new ImageThreadLoader();
	    private LayoutInflater inflater;
	    private Context context;
	    public MediaItemAdapter(Context context, int resourceId, List<ImageDetails> mediaItems) 
	    {
	         super(context, 0, mediaItems);  // Note: We set the resource for the row to zero
	                                         // and override getView().
	         this.resourceId = resourceId;   // Save resource ID for use in getView().
	         inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         this.context = context;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	         // A fresh row is inflated on every call, ignoring convertView, so a late image
	         // callback only writes into the row it was made for. With attachToRoot false, the
	         // parent supplies layout params without the row being added to it.
	         View view = inflater.inflate(resourceId, parent, false);
	         final TextView textTitle;
	         final ImageView image;
	         try {
	         // Get the TextView and ImageView objects from the layout.
	             textTitle = (TextView) view.findViewById(R.id.tvLabel);
	             image = (ImageView) view.findViewById(R.id.imgPreview);
	         } catch (ClassCastException e) {
	             // If the layout didn't contain the right IDs, we can't load the views.
	             Log.e(TAG, "Your layout must provide an image and a text view with " +
	                        "ID's icon and text.", e);
	             // Rethrown after logging, so a wrong view type under these IDs still fails the
	             // call.
	             throw e;
	        }
	        // Get the data item for this row of the list view.
	        ImageDetails item = getItem(position);
	        // Load the image in the background and set it when ready.
	        Bitmap cachedImage = null;
	        try {
	                // A non-null return is shown at once below; the listener, whenever called,
	                // puts the bitmap on this row's ImageView and asks the list to redraw.
	                cachedImage = imageLoader.loadImage(item.getImageUrl(), new ImageThreadLoader.ImageLoadedListener() {
	                     public void imageLoaded(Bitmap imageBitmap) {
	                         image.setImageBitmap(imageBitmap);
	                         notifyDataSetChanged();
	                     }
	                });
	        } catch (MalformedURLException e) {
	             // A malformed preview URL leaves the row without an image, but its title is still
	             // set.
	             Log.e(TAG, "Bad remote image URL: " + item.getImageUrl(), e);
	        }
	        // Set the title.
	        textTitle.setText(item.getText());
	       if (cachedImage != null) {
	           image.setImageBitmap(cachedImage);
	       }
	       return view;
		}
	}
	
	/**
	 * Binds raw template JSON to list_image_item rows, opening each preview_small URL and decoding
	 * the whole image stream inside getView before returning the row.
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
			JSONObject objTemp;
			
			View v = convertView;
			
			// Only a missing view is inflated; recycled rows are refilled in place.
			if (v == null) 
			{
				vi = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_image_item, null);
			}
			
			// Any JSON, URL or network failure is swallowed, so the row keeps whatever label and
			// image it already held from that point on.
			try 
			{
				objTemp = items.get(position);
				
				TextView _tvLabel = (TextView) v.findViewById(R.id.tvLabel);
				_tvLabel.setText(objTemp.getString("template_name"));
				
				ImageView _imgPreview = (ImageView) v.findViewById(R.id.imgPreview);

				URL url = new URL(objTemp.getString("preview_small"));
				Bitmap bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());

			    _imgPreview.setImageBitmap(bmp);
			
			} 
			catch (Exception e) 
			{ 
				
			}
			
			return v;
		}
	}
	
}
