/*
 * Shows the user's contact lists page by page from a remote API and lets the user open or delete
 * one. Each load is two chained requests through the single onTaskComplete callback: a count
 * request (flag 1) whose result triggers LoadData (flag 2), whose JSON fills contactListArray
 * before renderList and renderPaging run. A confirmed delete sends a flag 3 request whose success
 * starts the count-then-page chain again. Because flag is shared, only one request should be
 * pending at a time. Rows react to swipes by toggling a delete panel and to plain taps by opening
 * Contacts_Activity.
 */
package com.midara.email.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midara.email.DashBoardActivity;
import com.midara.email.R;
import com.midara.email.classes.APIAsyncFragment;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.FragmentCallback;
import com.midara.email.classes.SwipeDetector;
import com.midara.email.classes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ContactList_Fragment extends Fragment implements FragmentCallback  {
	
	ListView _lvContactList;
	/**
	 * Rows of the most recent listGet response, replaced as a whole on each load; row clicks and
	 * deletes index into it by list position.
	 */
	ArrayList<JSONObject> contactListArray ;
	GestureDetector gestureDetector;
	View currentRow;
	SharedPreferences prefs;
	LinearLayout _llBottom;
	Button _btnLoadMore;
	/**
	 * totalRecords comes from listGetCount and pageSize starts at 10; currentPage is set to 1 in
	 * onActivityCreated and is not changed anywhere in this class.
	 */
	int totalRecords,pageSize ,currentPage,currentRows;
	// Pending request: 1 = list count, 2 = list page, 3 = list delete
	int flag=1;
	
	/**
	 * Load more doubles the page size instead of moving to the next page, then reloads from the
	 * count, so page 1 grows from 10 to 20 to 40 rows.
	 */
	OnClickListener loadmoreClickListner = new OnClickListener() {
		@Override
		public void onClick(View v) {
			pageSize=pageSize*2;
			getContactListCount();
			
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no container there is nowhere to attach the layout, so the fragment shows no view.
		if (container == null) {
			return null;
		}
						
		RelativeLayout rlView = (RelativeLayout) inflater.inflate(R.layout.contactlist_layout, container, false);
		
		return rlView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
		
		// API_Token is read from this preferences file for every request; if it is missing, an
		// empty token is sent.
		prefs = getActivity().getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);
		// These views are found through the activity, so the fragment's layout must already be
		// attached when this runs.
		_llBottom = (LinearLayout) getActivity().findViewById(R.id.llBottom);
		_btnLoadMore = (Button) getActivity().findViewById(R.id.btnLoadMore);
		_btnLoadMore.setOnClickListener(loadmoreClickListner);
		
		currentPage=1;
		totalRecords=0;
		currentRows=0;
		pageSize=10;
			
    }
	
	@Override
	public void onStart() {
		
		super.onStart();
		Log.v("","Contacts Fragment - On Start");
		// The reload runs on every start, so coming back from CreateList_Activity or
		// Contacts_Activity shows fresh counts and lists.
		getContactListCount();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
	    super.onCreateOptionsMenu(menu, inflater);
	    getActivity().getMenuInflater().inflate(R.menu.add_menu, menu);

	    // The action bar exists only from API 11, so the up arrow is enabled only there.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    boolean ret ;

	    switch (item.getItemId()) 
	    {
	    case android.R.id.home:
	    	 ((DashBoardActivity)getActivity()).onTabChanged("Tab1");
	 	        
	 	        ret = true;
	 	        break;
	    	
		case R.id.action_add:
			Intent intentCreateList = new Intent(getActivity(),CreateList_Activity.class);
			getActivity().startActivity(intentCreateList);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	private void getContactListCount()
	{
		// Without a network connection nothing is requested and no message is shown.
		if(Utils.isNetworkAvailable(getActivity()))
		{
			// Set before the request starts so that onTaskComplete reads the reply as a count.
			flag=1;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token",prefs.getString("API_Token", ""))); 
			nameValuePairs.add(new BasicNameValuePair("filter",""));
			new APIAsyncFragment(getActivity(), "Loading..",ContactList_Fragment.this).execute("listGetCount",nameValuePairs);
		}
		
	}
	
	private void renderPaging()
	{
		LinearLayout _llBotom = (LinearLayout) getActivity().findViewById(R.id.llBottom);
	
		// An empty account hides the paging bar and tells the user that no lists exist.
		if(totalRecords==0)
		{
			_llBotom.setVisibility(View.GONE);			
			Utils.alertMsg(getActivity(),"","No contact lists present");
		}
		else if(totalRecords<=pageSize)
		{
			_llBotom.setVisibility(View.GONE);			
		}
		else
		{
			_llBotom.setVisibility(View.VISIBLE);
			// Rounds up, e.g. 25 records with pageSize 10 give 25/10 = 2, and 25 > 20 makes it 3
			// pages; page 1 then spans records 1 to 10 and Load more is shown.
			int totalpages=totalRecords/pageSize;
			if (totalRecords>(pageSize*totalpages)){
				totalpages=totalpages+1;
			}
				
			int startrecord=((currentPage-1)* pageSize)+ 1;
			int endrecord=(startrecord+pageSize)-1;
			
			if (endrecord>totalRecords){
				endrecord  =totalRecords;
			}
			
			if (currentPage<totalpages){
				_btnLoadMore.setVisibility(View.VISIBLE);
				_llBotom.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE keeps the bar's space in the layout, while the branches above use GONE
				// and free it.
				_btnLoadMore.setVisibility(View.INVISIBLE);
				_llBotom.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	 private void LoadData()
		{
			flag=2;
			String pageNumber=(String.valueOf(currentPage));
	        String spageSize=(String.valueOf(pageSize));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token",prefs.getString("API_Token", ""))); 
			nameValuePairs.add(new BasicNameValuePair("filter",""));
			// The request always asks for currentPage, with the size as it stands after any
			// doubling.
			nameValuePairs.add(new BasicNameValuePair("pageNumber",pageNumber));
			nameValuePairs.add(new BasicNameValuePair("pageSize",spageSize));
			nameValuePairs.add(new BasicNameValuePair("orderBy",""));
			nameValuePairs.add(new BasicNameValuePair("sortOrder",""));
			new APIAsyncFragment(getActivity(), "Loading...",ContactList_Fragment.this).execute("listGet",nameValuePairs);
			
		}
	
	private void DeleteContactList(int pos)
	{
		Log.d("", "Delete Clicked at " + pos);
		final int position = pos;
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		// Not cancelable, so only the Delete or Cancel button closes the dialog.
		ad.setCancelable(false);
		ad.setTitle(getResources().getString(R.string.confirm_delete));
		ad.setMessage(getResources().getString(R.string.are_you_sure_contact_list));
		ad.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();								
				try{
					// The id is looked up when Delete is pressed, from whatever array is current
					// at that moment.
					String listID = contactListArray.get(position).getString("id");
					flag=3;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("token",prefs.getString("API_Token", ""))); 
					nameValuePairs.add(new BasicNameValuePair("listID",listID));
					
					new APIAsyncFragment(getActivity(), "Loading..",ContactList_Fragment.this).execute("listDelete",nameValuePairs);
					
				}catch(Exception e){e.printStackTrace();}
			}
		});
		ad.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();				
			}
		});
		ad.show();
	}	
	 
	private void renderList()
	{
		_lvContactList = (ListView) getActivity().findViewById(R.id.lvContactList);
		// ItemsAdapter ignores the layout id passed here and inflates list_subtitle_item itself.
		ItemsAdapter itemsAdapter =
				new ItemsAdapter(getActivity().getApplicationContext(), R.layout.list_subtitle_item, contactListArray); 
		_lvContactList.setAdapter(itemsAdapter);
	}

	@Override
	public void onTaskComplete(String result) {
		// A reply counts as success when it is non-empty and has no "error text. It is then
		// handled by the kind of request that flag records as most recently started.
		if(!result.contains("\"error") && result.length()!=0){
			if(flag==1)
			{
				// The count reply must be a bare integer; anything else throws
				// NumberFormatException here, since this parse is not inside a try.
				totalRecords = Integer.parseInt(result);
				LoadData();
								
			}else if(flag==2)
			{
				try{
					// A parse or render failure is swallowed, leaving the previous list and paging
					// bar on screen.
					contactListArray = Utils.parse_json(result);
					renderList();
					renderPaging();
				}catch(Exception e){};
			}else if(flag == 3)
			{
				// After a delete, the count and the current page are fetched again so the removed
				// list disappears.
				getContactListCount();
			}
		}
		else{
			// Error replies are expected to be JSON with an error field; an empty reply fails to
			// parse here and the exception is swallowed, so nothing is shown.
			try{
				JSONObject objError = new JSONObject(result);
				Utils.alertMsg(getActivity(),getString(R.string.error),objError.getString("error"));
			}catch(Exception e){}
		}
	}
	
	/**
	 * Binds one JSON list object per row; its constructor also builds the fragment-wide
	 * gestureDetector from simpleOnGestureListener.
	 */
	private class ItemsAdapter extends BaseAdapter{
    	LayoutInflater vi;
		ArrayList<JSONObject> items;
		Context con;
		public ItemsAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
            this.items = items;
            con = context;
            gestureDetector = new GestureDetector(simpleOnGestureListener);
        }

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the JSON object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView (final int pos, View v, ViewGroup parent){
			// Recycled views are reused, so the swipe detector and click listener are attached
			// again on every bind for the row's new position.
			if(v == null){
				vi = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_subtitle_item, null);	
			}
			final SwipeDetector swipeDetector = new SwipeDetector();
			v.setOnTouchListener(swipeDetector);
						
			final int position = pos;
			v.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d("", "onItemClick");
					Log.d("", "Swipe Detected == " + swipeDetector.swipeDetected());
					// A swipe toggles this row's delete panel and points its button at this
					// position instead of opening the list.
					if (swipeDetector.swipeDetected()){
						Log.d("", "Swipe Detected at " + position);
						
						LinearLayout _llDel = (LinearLayout) v.findViewById(R.id.llDelete);						
						Button delete = (Button) v.findViewById(R.id.btnDelete);
						delete.setOnClickListener(new OnClickListener(){
							public void onClick (View v)
							{
								DeleteContactList(position);
							}
						});
						
						if (_llDel != null)
						{
							Log.d("", "not null");
							if (_llDel.getVisibility() == View.GONE)
							{
								_llDel.setVisibility(View.VISIBLE);
								Log.d("", "set visible");
							}
							else{
								_llDel.setVisibility(View.GONE);
								Log.d("", "set gone");
							}
						}
					}
					else{
						Log.d("", "ContactList item clicked");
						try{
							JSONObject objContact = contactListArray.get(position);
							
							// The list id comes from the view tag set below, and the name from the
							// row label. Both are stored in EmailApp.helper before
							// Contacts_Activity starts.
							EmailApp.helper.setCurrentListID(v.getTag().toString());
							TextView tv1 = (TextView) v.findViewById(R.id.tvLabel);
							EmailApp.helper.setCurrentListName(tv1.getText().toString());
							Intent intentContact = new Intent(getActivity(),Contacts_Activity.class);
							intentContact.putExtra("is_master_unsub", objContact.getString("is_master_unsubscribe"));
							getActivity().startActivity(intentContact);
						}catch(Exception e){e.printStackTrace();}
					}					
				}
			});	
	
			try{
				JSONObject objContactList = items.get(position);
				// The tag holds the list id. The delete panel is reset to GONE on each bind so a
				// recycled row does not keep another row's open panel.
				v.setTag(objContactList.get("id"));
				TextView _tvListName = (TextView) v.findViewById(R.id.tvLabel);
				_tvListName.setText(objContactList.getString("listname"));
				TextView _tvContactCount = (TextView) v.findViewById(R.id.tvDetailsLabel);
				_tvContactCount.setText(getString(R.string.contact_count) + objContactList.getString("contactcount"));	
				LinearLayout _llDelete = (LinearLayout) v.findViewById(R.id.llDelete);
				_llDelete.setVisibility(View.GONE);
			}catch(Exception e){}
			
			return v;    
		}
	
    	
    }
	
	/**
	 * Both callbacks read currentRow, so it must point at a row of _lvContactList before a tap or
	 * fling reaches this listener.
	 */
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener  = new GestureDetector.SimpleOnGestureListener() 
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) 
		{
			// Unlike a row click, this path starts Contacts_Activity without the is_master_unsub
			// extra.
			EmailApp.helper.setCurrentListID(currentRow.getTag().toString());
			
			TextView tv1 = (TextView) currentRow.findViewById(R.id.tvLabel);
			EmailApp.helper.setCurrentListName(tv1.getText().toString());
			
			Intent intentContact = new Intent(getActivity(),Contacts_Activity.class);
			getActivity().startActivity(intentContact);
			
			return super.onSingleTapConfirmed(e);
		}
		
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{
			String swipe = "";
			// A move counts once it passes 50 pixels, e.g. e1.x 200 to e2.x 120 differs by 80 and
			// is a left swipe.
			float sensitvity = 50;

			if((e1.getX() - e2.getX()) > sensitvity){
				swipe += "Swipe Left\n";
			}else if((e2.getX() - e1.getX()) > sensitvity){
				swipe += "Swipe Right\n";
			}else{
				swipe += "\n";
			}

			if((e1.getY() - e2.getY()) > sensitvity){
				swipe += "Swipe Up\n";
			}else if((e2.getY() - e1.getY()) > sensitvity){
				swipe += "Swipe Down\n";
			}else{
				swipe += "\n";
			}
			
			// Hide the delete button on every other row, then toggle it on the current row
			for (int i = 0; i < _lvContactList.getChildCount(); i++)
			{
				// Every visible child is cast to RelativeLayout, so list rows need that root
				// layout.
				RelativeLayout rl = (RelativeLayout) _lvContactList.getChildAt(i);
				if (rl != currentRow)
				{
					Button _btndel1 = (Button) rl.findViewById(R.id.btnDelete);
					_btndel1.setVisibility(View.GONE);
				}
			}
			
			// Other rows are closed first, so at most one delete button stays open after a fling.
			Button _btndel = (Button) currentRow.findViewById(R.id.btnDelete);
			if (_btndel.getVisibility() == View.GONE)
			{
				_btndel.setVisibility(View.VISIBLE);
			}
			else{
				_btndel.setVisibility(View.GONE);
			}
			
			Log.v("", "Current row id = " + currentRow.getTag());
			
			_btndel.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v) {
				}
			});
				
			
			
			return true;
		}
		
	};
	
	/**
	 * Finds the row under the start of a fling and toggles its delete button between VISIBLE and
	 * INVISIBLE.
	 */
	public class bmeSwipeGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		private ListView list;
		public bmeSwipeGestureDetector (ListView list)
		{
			this.list = list;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			if (showDeleteButton(e1))
			{
				return true;
			}
			else
			{
				return super.onFling(e1, e2, velocityX, velocityY);
			}
		}
		
		private boolean showDeleteButton (MotionEvent e1)
		{
			// pointToPosition gives an adapter position, or -1 off any row, while getChildAt takes
			// an index among visible children. The two match only when the first visible row is
			// position 0.
			int pos = list.pointToPosition((int)e1.getX(), (int)e1.getY());
			
			return showDeleteButton(pos);
		}
		
		private boolean showDeleteButton (final int pos)
		{
			final int position = pos;
			View child = list.getChildAt(pos);
			// With no child at that index this returns false, and onFling falls back to the
			// default handling.
			if (child != null)
			{
				Button delete = (Button) child.findViewById(R.id.btnDelete);
				delete.setOnClickListener(new OnClickListener()
				{
					public void onClick (View v)
					{
						
						DeleteContactList(position);
					}
				});
				if (delete != null)
				{
					if (delete.getVisibility() == View.INVISIBLE)
					{
						delete.setVisibility(View.VISIBLE);
					}
					else
					{
						delete.setVisibility(View.INVISIBLE);
					}
				}
				return true;
			}
			else{
				return false;
			}
		}
	}
	
}
