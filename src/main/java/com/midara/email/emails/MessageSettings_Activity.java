/*
 * Collects a draft email's name, subject, sender name, from and reply addresses and target contact
 * lists, and saves them to the server through a chain of requests. Every APIAsync request reports
 * back to onTaskComplete, and the field flag records which request is pending: 1 confirmEmailList,
 * 2 listGet, 3 emailcreate or emailupdate, 4 emailReassignList. onCreate starts the chain with
 * LoadData. The first response fills the address spinners and starts the list request, and the
 * second builds the checkable list of contact lists. The save menu item runs Validate, then the
 * save request, then the list reassignment, and finally opens SaveSchedule_Activity.
 * EmailApp.helper carries the draft's values into and out of this screen.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.BMEAPI;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.Utils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MessageSettings_Activity extends Activity implements AsyncTaskCompleteListener
{	
	EditText _etEmailName, _etSubject, _etFromName;
	ListView _lvSelectLists;
	Spinner _spFromEmail, _spreplyEmail;
	
	/**
	 * Addresses from confirmEmailList whose "confirmed" value is "1"; both the from and reply
	 * spinners are built from this one list.
	 */
	ArrayList<String> verifiedEmail;
	/**
	 * listArray holds the listGet lists left after removing master unsubscribe lists;
	 * selectedListArray is the checked subset, built in SaveEmail and read again by SaveEmailList.
	 */
	ArrayList<JSONObject> listArray, selectedListArray;
	SharedPreferences prefs;
	
	/**
	 * Index-aligned with listArray: each entry starts as that list's id, is replaced by "selected"
	 * for lists already on the draft, and is toggled between "selected" and "unselected" by row
	 * clicks.
	 */
	List<String> contactList;
	/**
	 * flag tells onTaskComplete how to read the next response; statusc and statusu start at 1 and
	 * drop to 0 once a create or update response arrives, and they are not reset afterwards.
	 */
	int flag = 1, statusc= 1, statusu= 1;
	/**
	 * Scratch object reused for parsing and for walking selected lists.
	 */
	JSONObject objJson;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emailsettings_activity);
		setTitle(getString(R.string.message_settings));
		prefs = this.getSharedPreferences("com.midara.email",Context.MODE_PRIVATE);
		_etEmailName = (EditText) findViewById(R.id.etEmailName);
		_etSubject = (EditText) findViewById(R.id.etSubject);
		_etFromName = (EditText) findViewById(R.id.etFromName);
    	_spFromEmail = (Spinner) findViewById(R.id.spFromEmail);    	
		_spreplyEmail = (Spinner) findViewById(R.id.spReplyEmail);
		
		_etSubject.setText(EmailApp.helper.getSubject());
		_etFromName.setText(EmailApp.helper.getFromName());
		
		// Default email name
		try
		{
			
			Log.d("DEBUG", " emailid len = " + EmailApp.helper.getEmailID().length() + " math.random = " +Math.random());
			// An empty id or "0" means a new email, so a unique default name is fetched from the
			// server; an existing email shows its saved name.
			if ((EmailApp.helper.getEmailID().length() == 0) || EmailApp.helper.getEmailID().equals("0"))
			{
				// The name check runs on a worker thread, which puts the name in the field on the
				// UI thread.
				new Thread(new Runnable() {
					public void run() {
				try {
				int emailnameOK = 0;
				String emailName="";
				// Each candidate name is the current date in MMM dd yyyy form, then "Android
				// Email", then a number from 0 to 99.
				SimpleDateFormat df = new SimpleDateFormat("MMM dd yyyy");
				// This repeats while the server answers "0", a name already taken. "1" ends it with
				// a free name, and any other answer ends it with the last name unchecked. Any
				// exception inside leaves through the catch below, and the name field is then
				// never set.
				while (emailnameOK == 0)
				{
					Calendar c = Calendar.getInstance();
					Random rnd = new Random();
					int randno = rnd.nextInt(100);
					emailName = String.format("%s Android Email %d", df.format(c.getTime()), randno);
				
			       //API call
					String urlparams = "token=" + URLEncoder.encode(prefs.getString("API_Token",""), "UTF-8");
					urlparams += "&emailID=" + URLEncoder.encode("0", "UTF-8");
					urlparams += "&emailName=" + URLEncoder.encode(emailName, "UTF-8");
					// Line breaks are removed so the reply can be compared exactly against "1" and
					// "0".
					String retVal = BMEAPI.excutePost("emailCheckName", urlparams).replace("\n", "").replace("\r", ""); 
					Log.v("EMAIL NAME CHECK", retVal);
					if (retVal.equals("1"))
						emailnameOK = 1;
					else if (!retVal.equals("0"))
						break;
				}
				final String name = emailName;
				runOnUiThread(new Runnable() {
					public void run() {
						_etEmailName.setText(name);
					}
				});
				}catch(Exception ex){ex.printStackTrace();}
					}
				}).start();
			}
			else
				_etEmailName.setText(EmailApp.helper.getEmailName());

		}catch(Exception ex){ex.printStackTrace();}
		
		LoadData();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.save_menu, menu);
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
		switch (item.getItemId()) 
		{

		case R.id.action_save:
			SaveEmail();
			break;
		case android.R.id.home:			
			finish();
			break;
		default:
			returnVal=  super.onOptionsItemSelected(item);
		}
		return returnVal;
	}
	
	/**
	 * The checks run in order and stop at the first failure, focusing the field at fault.
	 * contactList is assigned only when the listGet response arrives; until then no list counts
	 * as chosen. Without a confirmed sender address there is no from address to pick.
	 */
	private boolean Validate()
	{
		boolean returnVal=false;
		if (_etEmailName.getText().toString().trim().length() == 0)
		{
			_etEmailName.setFocusableInTouchMode(true);
			_etEmailName.requestFocus();
			Utils.alertMsg(this, "", getString(R.string.enter_emailname_msg));
		}
		else if (_etSubject.getText().toString().trim().length() == 0)
		{
			_etSubject.setFocusableInTouchMode(true);
			_etSubject.requestFocus();
			Utils.alertMsg(this, "", getString(R.string.enter_subject_msg));
		}
		else if (_etFromName.getText().toString().trim().length() == 0)
		{
			_etFromName.setFocusableInTouchMode(true);
			_etFromName.requestFocus();
			Utils.alertMsg(this, "", getString(R.string.enter_fromname_msg));
		}
		else if (_spFromEmail.getSelectedItem() == null)
		{
			Utils.alertMsg(this, "", getString(R.string.resend_err_msg2));
		}
		else if (contactList == null || !contactList.contains("selected"))
		{
			// The keyboard is hidden because this failure points at the list below the fields
			// rather than at a text field.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			Utils.alertMsg(this, "", getString(R.string.select_contactlist_msg));
		}
		else {	returnVal = true; 	}
		return returnVal;
	}
	
	private void SaveEmail()
	{
		try
		{
			if(Validate())
			{
				if(Utils.isNetworkAvailable(this))
				{
					// Set before the request is sent so that onTaskComplete treats the reply as
					// the save result.
					flag = 3;
					
					EmailApp.helper.setFromEmail(_spFromEmail.getSelectedItem().toString());
					EmailApp.helper.setFromName(_etFromName.getText().toString());
					EmailApp.helper.setEmailName(_etEmailName.getText().toString());
					EmailApp.helper.setReplyEmail(_spreplyEmail.getSelectedItem().toString());
					EmailApp.helper.setSubject(_etSubject.getText().toString());
					// Walks contactList and listArray by the same index; Validate has already
					// ensured at least one "selected" entry, so the result is never empty here.
					selectedListArray = new ArrayList<JSONObject>();
					for (int i = 0; i < contactList.size(); i++)
					{
						if (contactList.get(i).equals("selected"))
							selectedListArray.add(listArray.get(i));
					}
					EmailApp.helper.setCurrentSelectedLists(selectedListArray);
					
					// Get only first list's id
					Log.v("EMAIL SAVE", " selected list size = " + EmailApp.helper.getCurrentSelectedLists().size());
					// Only the first checked list goes into tolistid; every checked list is sent
					// later by SaveEmailList.
					JSONObject objList = EmailApp.helper.getCurrentSelectedLists().get(0);
					
					EmailApp.helper.setToListID(objList.getString("id"));
					EmailApp.helper.setToListName(objList.getString("listname"));
					Log.v("EMAIL SAVE", "tolistid = " + EmailApp.helper.getToListID() );
					
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(); 
		        	nameValuePair.add(new BasicNameValuePair("token",prefs.getString("API_Token","")));
		        	nameValuePair.add(new BasicNameValuePair("emaildetails[id]", EmailApp.helper.getEmailID()));
		        	nameValuePair.add(new BasicNameValuePair("emaildetails[fromemail]",  EmailApp.helper.getFromEmail()));
		        	nameValuePair.add(new BasicNameValuePair("emaildetails[fromname]", EmailApp.helper.getFromName()));
		        	nameValuePair.add(new BasicNameValuePair("emaildetails[emailname]", EmailApp.helper.getEmailName()));
		        	nameValuePair.add(new BasicNameValuePair("emaildetails[replyemail]", EmailApp.helper.getReplyEmail()));
		        	nameValuePair.add(new BasicNameValuePair("emaildetails[subject]", EmailApp.helper.getSubject()));
		        	nameValuePair.add(new BasicNameValuePair("emaildetails[templateContent]", EmailApp.helper.getEmailContent()));
		        	nameValuePair.add(new BasicNameValuePair("emaildetails[webpageversion]", "true"));
		        	nameValuePair.add(new BasicNameValuePair("emaildetails[scheduledate]", ""));
		        	nameValuePair.add(new BasicNameValuePair("emaildetails[tolistid]", EmailApp.helper.getToListID()));
		        	
		        	// Update existing email
		        	if ((!EmailApp.helper.getEmailID().equals("0")) && (EmailApp.helper.getEmailID().length() != 0))
		        		new APIAsync(this, "Loading...").execute("emailupdate", nameValuePair);
		        	else
		        		//create new email
		        		new APIAsync(this, "Loading...").execute("emailcreate", nameValuePair);
					
				}
				else
					Utils.alertMsg(this, getString(R.string.no_internet), getString(R.string.no_internet_details));	
			}
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	//binding to from email
    private void bindFromEmail()
    {
    	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, verifiedEmail);
    	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
    	_spFromEmail.setAdapter(dataAdapter);
    	// Preselects the helper's saved from address if it appears among the verified addresses.
    	int spinnerPosition = dataAdapter.getPosition(EmailApp.helper.getFromEmail());
    	_spFromEmail.setSelection(spinnerPosition);
    }
    
    //binding to reply email
    private void bindReplyEmail()
    {
    	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, verifiedEmail);
    	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	_spreplyEmail.setAdapter(dataAdapter);
    	int spinnerPosition = dataAdapter.getPosition(EmailApp.helper.getReplyEmail());
    	_spreplyEmail.setSelection(spinnerPosition);
    }
    
    private void LoadData()
    {
    	// Set before the request so the reply is parsed as the confirmed address list.
    	flag = 1;
    	List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
    	nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));    
    	new APIAsync( this,"Loading...").execute("confirmEmailList", nameValuePairs);		
    }
    
    private void LoadContactListData()
    {
    	// Set before the request so the reply is parsed as the contact lists.
    	flag = 2;
    	List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
    	nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
    	nameValuePairs.add(new BasicNameValuePair("filter", ""));
    	nameValuePairs.add(new BasicNameValuePair("pageNumber", "1"));
    	nameValuePairs.add(new BasicNameValuePair("pageSize", "0"));
    	nameValuePairs.add(new BasicNameValuePair("orderBy", ""));
        nameValuePairs.add(new BasicNameValuePair("sortOrder", ""));
    	new APIAsync( this,"Loading...").execute("listGet", nameValuePairs);		
    }
    
    private void SaveEmailList()
    {
    	if (!Utils.isNetworkAvailable(this))
    		Utils.alertMsg(this, getString(R.string.no_internet), getString(R.string.no_internet_details));
    	else
    	{
    		flag = 4;
    		
    		StringBuilder strLists = new StringBuilder();
    		try 
    		{
				for (int i = 0; i < selectedListArray.size(); i++)
				{
					objJson = selectedListArray.get(i);
					
					if (i == 0)
						strLists.append("contacts["+ i +"][listid]="+objJson.getString("id"));
					else
						strLists.append("&contacts["+ i +"][listid]="+objJson.getString("id"));
				}
				
				List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", ""))); 
				nameValuePairs.add(new BasicNameValuePair("emailID", EmailApp.helper.getEmailID()));
				// Each checked list becomes an indexed pair: two lists give contacts[0][listid]
				// and contacts[1][listid].
				for (int i = 0; i < selectedListArray.size(); i++)
				{
					objJson = selectedListArray.get(i);
					nameValuePairs.add(new BasicNameValuePair("contacts["+ i +"][listid]", objJson.getString("id")));
				}
				
				new APIAsync( MessageSettings_Activity.this,"Loading...").execute("emailReassignList", nameValuePairs);		
				
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
			
	//item adapter to bind images
	private class ItemsAdapter extends BaseAdapter 
	{
	    private ArrayList<JSONObject> items;
	    LayoutInflater vi;    
	    Context con;
	    public ItemsAdapter(Context context, int textViewResourceId,ArrayList<JSONObject> items){
	         this.items = items;
	         con = context;
	    }
	    
	    @Override
		public View getView(final int position, View convertView, ViewGroup parent) 
	    {
	        View v = convertView;
	        if (v == null) 
	        {
	            vi = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.list_select_item, null);
	        }
	        try{
	        	
	        	JSONObject objContactList=items.get(position);
	        	v.setTag(objContactList.get("id"));
	        	
	        	TextView _tvLabel = (TextView)v.findViewById(R.id.tvLabel);	        	
    			_tvLabel.setText(objContactList.getString("listname"));
    			_tvLabel.setTag(objContactList.getString("id"));
    			    			
    			ImageView _imgIndc = (ImageView)v.findViewById(R.id.imgIndc);
    			// The image tag "1" or "0" mirrors the checked state so that the click handler can
    			// toggle it without reading contactList.
    			if(contactList.get(position).equals("selected"))
    			{
    				_imgIndc.setTag("1");
    				_imgIndc.setImageResource(android.R.drawable.checkbox_on_background);
    			}
    			else
    			{
    				_imgIndc.setTag("0");
    				_imgIndc.setImageResource(android.R.drawable.checkbox_off_background);
    			}
    			
	        }catch(Exception ex){}	        
	        return v;
	    }

		@Override
		public int getCount()
		{			
			return items.size();
		}

		@Override
		public Object getItem(int arg0)
		{			
			return null;
		}

		@Override
		public long getItemId(int arg0) 
		{			
			return 0;
		}
	}
	
	private void renderList()
	{
		_lvSelectLists = (ListView) findViewById(R.id.lvSelectLists);
		ItemsAdapter itemsAdapter = new ItemsAdapter(getApplicationContext(), R.layout.list_select_item, listArray);
    	_lvSelectLists.setAdapter(itemsAdapter);
    	
    	_lvSelectLists.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				try{
					JSONObject object = listArray.get(position);	    					
					ImageView img1= (ImageView)view.findViewById(R.id.imgIndc);
					String tag = img1.getTag().toString();
					
					// The tag, the image and the contactList entry change together, so Validate
					// and SaveEmail see the same selection the user sees.
					if(tag.equals("0"))
					{
						img1.setImageResource(android.R.drawable.checkbox_on_background);
						img1.setTag("1");
						
						contactList.set(position, "selected");
					}
					else if(tag.equals("1"))
					{
						img1.setImageResource(android.R.drawable.checkbox_off_background);
						img1.setTag("0");
						contactList.set(position, "unselected");
					}
				}catch(Exception ex){}					
			}
		});
	}
		

	
	
	public void R1_Click(View v)
	{
		Utils.toastMessage(this, "row 1 clicked");
	}
	
	

	@Override
	public void onTaskComplete(String result) 
	{		
		// A reply containing "\"error" shows the server's error text. An empty reply fails JSON
		// parsing, so it lands in the catch with no alert.
		if((result.contains("\"error"))|| (result.length()==0))
		{
			try{
				objJson = new JSONObject(result);
				Utils.alertMsg(this,"Error",  objJson.getString("error"));
			}catch(Exception ex){ex.printStackTrace();}
		}
		else
		{
			if(flag == 1)
			{				
				ArrayList<JSONObject> emailArray=new ArrayList<JSONObject>();
				JSONObject objEmail;
				try {
					verifiedEmail = new ArrayList<String>();
					emailArray=Utils.parse_json(result);					
					for(int i=0;i<emailArray.size();i++)
					{					
						objEmail = emailArray.get(i);
						if((objEmail.getString("confirmed").equals("1")))
						{
							verifiedEmail.add(objEmail.getString("email"));
						}
					}

					// The spinners are bound only when at least one address is confirmed;
					// otherwise they stay empty and Validate stops the save.
					if(verifiedEmail.size()>0)
					{
						bindFromEmail();
						bindReplyEmail();
					}
					
					// The contact lists are requested only after the addresses have been parsed;
					// an exception earlier in this block skips the request.
					LoadContactListData();
					 
				} catch (Exception ex) {
				}
			}
			else if(flag == 2)
			{
				try
				{			    	
			    	contactList = new ArrayList<String>();
			    	listArray=Utils.parse_json(result);
			    	
			    	Log.i("BEFORE", "total lists = " + listArray.size());
			    	int k ;
			    	// Stepping k back after a removal keeps the index on the next item. For lists
			    	// A (unsubscribe "1") and B (unsubscribe "0"), A is removed at 0, k goes to -1
			    	// and then 0, and B is checked. This keeps contactList aligned with the
			    	// remaining listArray.
			    	for(k=0;k<listArray.size();k++)
			    	{			    		
			    			JSONObject objList = listArray.get(k);
			    			if(objList.getString("is_master_unsubscribe").equals("1"))
			    			{
			    				listArray.remove(k);
			    				// stay on the same index after removal
			    				k--;
			    			}
			    			else 
			    			{
			    				contactList.add(objList.getString("id"));
			    			}
			    	}
			    	
			    	// Rows are drawn after this handler returns, so the selections marked below
			    	// still show on screen.
			    	renderList();
			    	
			    	// select list from helper
		    		List<String> tempList = new ArrayList<String>();
		    		if (contactList.size() > 0)
		    		{
		    			// The helper holds listGet objects keyed "id" once saved here, or emailGetList
		    			// objects keyed "listid" when loaded from a draft.
		    			for (k = 0; k < EmailApp.helper.getCurrentSelectedLists().size(); k++)
		    				tempList.add(EmailApp.helper.getCurrentSelectedLists().get(k).optString("listid", EmailApp.helper.getCurrentSelectedLists().get(k).optString("id")));
		    			
		    			// Each id that matches one of the helper's lists is replaced by
		    			// "selected"; indexOf finds the first entry equal to that id.
		    			for (String listId : contactList)
		    			{
		    				if (tempList.contains(listId))
		    					contactList.set(contactList.indexOf(listId), "selected");
		    			}
		    		}
			    	Log.i("AFTER", "total lists = " + listArray.size());
				}
				catch(Exception ex)
				{			
				}
			}
			else if (flag == 3)
			{
				//Save email
				if (result.length() > 0)
				{
					Log.d("DEBUG", "result - " +  result);
					// Quotes and line breaks are stripped. "true" means an update succeeded; any
					// other text is taken as the id of a new email, so a reply of "123" in quotes
					// stores 123.
					String s =result.replace("\r", "").replace("\n", "").replace("\"", "");
					if (s.equals("true"))
						statusu = 0;
					else
					{
						statusc = 0;
						EmailApp.helper.setEmailID(s);
					}
				
					// One of the two flags is now 0, so the list assignment follows; it uses the
					// helper's email id, which a create has just set.
					if ((statusc == 0) || (statusu == 0))
					{
						SaveEmailList();//Save email list
					}
				}
				
			}
			else if (flag == 4)
			{
				// After the lists are reassigned, the scheduling screen opens; this activity is
				// not finished and stays on the back stack.
				Intent saveIntent = new Intent(this, SaveSchedule_Activity.class);
				startActivity(saveIntent);
			}
		}
	}
	
	
}
