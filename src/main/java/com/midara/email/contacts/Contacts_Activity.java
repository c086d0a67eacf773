/*
 * Shows the contacts of the current mailing list, fetched page by page from a remote API, and lets
 * the user search, load more, add, import and delete contacts. A refresh runs in two steps:
 * getContactsCount asks for the record count, then onTaskComplete calls LoadData for the rows,
 * which renderPaging and renderList display. All requests go through APIAsync with this activity
 * as listener, and the shared field flag tells onTaskComplete which request a reply belongs to.
 * Each request therefore sets flag just before it starts. Device contacts come in either one at a
 * time through the system picker and Add_Contact_Activity, or in bulk through
 * LoadWithProgressDialog, which posts them all in one request.
 */
package com.midara.email.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.SwipeDetector;
import com.midara.email.classes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Every APIAsync request started here gets this activity as its listener, and onTaskComplete reads
 * each reply according to flag.
 */
public class Contacts_Activity extends Activity implements AsyncTaskCompleteListener {
	
	ListView _lvContacts;
	EditText _etSearch;
	LinearLayout _llBotom;
	/**
	 * totalRecords comes from the count reply. currentPage stays 1 in this code and only pageSize
	 * grows, so every reload asks for page 1 with more rows.
	 */
	int totalRecords,currentPage,pageSize,currentRows;
	SharedPreferences prefs;
	ArrayList<String> contactBookInfo;
	/**
	 * Sent as the "filter" value in both the count request and the list request, so both apply the
	 * same search.
	 */
	String searchText="";
	/**
	 * Request selector for onTaskComplete: 1 count, 2 contact list, 3 bulk add, 4 delete. It must
	 * be set before the matching APIAsync starts, or the reply is parsed as the wrong kind.
	 */
	int flag=1;
	/**
	 * Rows of the current page as returned by the list request; a list position is used directly
	 * as an index here when opening or deleting a contact.
	 */
	ArrayList<JSONObject> contactsArray;
	private static final String DEBUG_TAG = "DEBUG";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_activity);
		setTitle(EmailApp.helper.getCurrentListName());
		// The "API_Token" value in these preferences is sent as "token" with every request.
		prefs = this.getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);
			
		_lvContacts=(ListView)findViewById(R.id.lvContacts);
		_etSearch=(EditText)findViewById(R.id.etSearch);
		_llBotom=(LinearLayout)findViewById(R.id.llBottom);
		
		// Starts the filter from whatever text the field holds when the layout loads.
		searchText=_etSearch.getText().toString();
		currentPage=1;
		totalRecords=0;
		currentRows=0;
		// First page size; LoadMore_Click doubles it to 20, 40, 80 and so on.
		pageSize=10;
		
		
  }
	@Override
	protected void onStart() {
		super.onStart();
		Log.v("CONTACTS","On Start");
		// Refreshing here rather than in onCreate reloads the list each time the activity becomes
		// visible again, for example when returning from Add_Contact_Activity.
		getContactsCount();
	
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_menu, menu); 
        // setDisplayHomeAsUpEnabled exists on the action bar only from Honeycomb on; the home item
        // it adds is handled in onOptionsItemSelected by finishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.action_add :
	        	showoptionsDialog();	        	
	            return true;
	           
	        case android.R.id.home:
	        	finish();
                	return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	} 
	
	public void showoptionsDialog() {
		// Closes the soft keyboard, which the search field may have opened, before the dialog
		// shows.
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		
		// The order of these labels must match the switch cases 0, 1 and 2 below.
		final String[] items = {getString(R.string.add_contact),  getString(R.string.import_address_book), getString(R.string.import_all)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int item) {
        		// Clears any contact ID and address a previous row tap stored, so adding and
        		// importing start without one.
        		EmailApp.helper.setCurrentContactID("");
        		EmailApp.helper.setCurrentEmailAddress("");
			    switch (item) {
			        case 0:
			        	dialog.cancel();
	        			Intent intentAddContact = new Intent(Contacts_Activity.this, Add_Contact_Activity.class);
	        		    // onActivityResult handles only request 1001, so nothing is read from this
	        		    // result; the list refreshes through onStart when the activity returns.
	        		    startActivityForResult(intentAddContact, 1002);
	        			break;
	        			
			        case 1:
			        	
				        	dialog.cancel();
				            // ACTION_PICK on the contacts URI returns the chosen contact's URI,
				            // which onActivityResult reads under request code 1001.
				            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				                    Contacts.CONTENT_URI);
				            startActivityForResult(contactPickerIntent, 1001);
				            
			          break;
		        case 2:
		        	// Scans the whole address book and uploads every contact that has an email
		        	// address.
		        	importAll();
	        	break;

			    default:
			    	dialog.cancel();
			    	break;
			    }
        	}
        });
        AlertDialog optionsDialog = builder.create();
        optionsDialog.show();
									
	}
	
	private void importAll(){
		// Runs the address book scan on a background thread behind a modal progress dialog; the
		// upload starts in onPostExecute.
		final LoadWithProgressDialog objProgress = new LoadWithProgressDialog(
				Contacts_Activity.this, "" , "Importing...");
		objProgress.execute();
	}
	private void importAll1(){
	List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
	ContentResolver cr = getContentResolver();
    Cursor cursor = cr.query(Contacts.CONTENT_URI, null, null, null, null);
    int i=0;
    while (cursor.moveToNext()) {
    	
      String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
      String firstName="",lastName="",phone="";
      

      
      Cursor emailCur = cr.query(
            Email.CONTENT_URI, 
            null,
            Email.CONTACT_ID + " = ?", 
            new String[] { id }, 
            null);
      if (emailCur.moveToFirst()) {
    	  
    	  
          String email = emailCur.getString(emailCur.getColumnIndex(Email.DATA));
          String structuredNameWhere =
                  ContactsContract.Data.CONTACT_ID + " = ? AND " +
                  ContactsContract.Data.MIMETYPE + " = ?";
          String[] structuredNameWhereParams =
                  new String[]{id, StructuredName.CONTENT_ITEM_TYPE};
          Cursor cursorN =
                  getContentResolver().query(
                          ContactsContract.Data.CONTENT_URI,
                          null,
                          structuredNameWhere,
                          structuredNameWhereParams,
                          null);
          if(cursorN.moveToFirst()){
              lastName = cursorN.getString(cursorN.getColumnIndex(StructuredName.FAMILY_NAME));
              firstName = cursorN.getString(cursorN.getColumnIndex(StructuredName.GIVEN_NAME));
          }
          cursorN.close();
          
          
          
          Cursor phoneCursor = cr.query(
              ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
              null,
              Phone.CONTACT_ID+" = ?",
              new String[] {id}, 
              null);
           
          if (phoneCursor.moveToFirst()) {
              phone =phoneCursor.getString(
            		  phoneCursor.getColumnIndex(Phone.DATA));
          }
          phoneCursor.close();
          
          Log.d(DEBUG_TAG, "email ==== " + email);
          Log.d(DEBUG_TAG, "first name ==== " + firstName);
          Log.d(DEBUG_TAG, "last name ==== " + lastName);
          Log.d(DEBUG_TAG, "phone ==== " + phone);

		nameValuePair.add(new BasicNameValuePair(String.format("contacts[%d][%s]", i ,"Email"),email));
		nameValuePair.add(new BasicNameValuePair(String.format("contacts[%d][%s]", i ,"First Name"),firstName));
		nameValuePair.add(new BasicNameValuePair(String.format("contacts[%d][%s]", i ,"Last Name"),lastName));
		nameValuePair.add(new BasicNameValuePair(String.format("contacts[%d][%s]", i ,"Phone"),phone));
          i++;
      }
      emailCur.close();
    }
    cursor.close();
    
    if(i>0){
    	
    	flag=3;
	    nameValuePair.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
		nameValuePair.add(new BasicNameValuePair("listID", EmailApp.helper.getCurrentListID()));
		nameValuePair.add(new BasicNameValuePair("optin",  "0"));
		new APIAsync(this,"Saving...").execute("listAddContacts", nameValuePair);
    }
    else
    {
    	Utils.alertMsg(this, "", getString(R.string.no_contacts_found_with_email));
    }
    
	}

	
	@Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        
		// Only a successful result is handled; if the picker is cancelled, a warning is logged and
		// nothing else happens.
		if (resultCode == RESULT_OK) {
            switch (reqCode) {
                case 1001:
                    Cursor cursor = null;
                    String email = "", firstName = "", lastName = "";
                    String middleName="",streetAddress="",city="",state="";
                    String country="",zipCode="",phoneNumber="",mobileNumber="";
                    String workNumber="",workFax="",homeFax="";
                    try {
                        // The picker returns a contact URI; its last path segment is the contact
                        // ID used to filter the Data, Phone and Email tables.
                        Uri result = data.getData();
                        Log.v(DEBUG_TAG, "Got a contact result: "
                                + result.toString());
       
                        // get the contact id from the Uri
                        String id = result.getLastPathSegment();
                        
                        // The Data table holds rows of many kinds for each contact; matching both
                        // CONTACT_ID and MIMETYPE selects only its structured name rows, and only
                        // the first is read.
                        String structuredNameWhere =
                                ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                ContactsContract.Data.MIMETYPE + " = ?";
                        String[] structuredNameWhereParams =
                                new String[]{id, StructuredName.CONTENT_ITEM_TYPE};
                        Cursor cursorN =
                                getContentResolver().query(
                                        ContactsContract.Data.CONTENT_URI,
                                        null,
                                        structuredNameWhere,
                                        structuredNameWhereParams,
                                        null);
                        if(cursorN.moveToFirst()){
                            lastName = cursorN.getString(cursorN.getColumnIndex(StructuredName.FAMILY_NAME));
                            firstName = cursorN.getString(cursorN.getColumnIndex(StructuredName.GIVEN_NAME));
                            middleName= cursorN.getString(cursorN.getColumnIndex(StructuredName.MIDDLE_NAME));
                            Log.d(DEBUG_TAG, "first name ==== " + firstName);
                            Log.d(DEBUG_TAG, "middle name ==== " + middleName);
                            Log.d(DEBUG_TAG, "last name ==== " + lastName);

                        }
                        cursorN.close();
                       
                        
                        String structuredaddressWhere =
                                ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                ContactsContract.Data.MIMETYPE + " = ?";
                        String[] structuredaddressWhereParams =
                                new String[]{id, StructuredPostal.CONTENT_ITEM_TYPE};
                        Cursor cursorA =
                                getContentResolver().query(
                                        ContactsContract.Data.CONTENT_URI,
                                        null,
                                        structuredaddressWhere,
                                        structuredaddressWhereParams,
                                        null);
                        if(cursorA.moveToFirst()){
                            streetAddress = cursorA.getString(cursorA.getColumnIndex(StructuredPostal.STREET));
                            city = cursorA.getString(cursorA.getColumnIndex(StructuredPostal.CITY));
                            state= cursorA.getString(cursorA.getColumnIndex(StructuredPostal.REGION));
                            zipCode= cursorA.getString(cursorA.getColumnIndex(StructuredPostal.POSTCODE));
                            country= cursorA.getString(cursorA.getColumnIndex(StructuredPostal.COUNTRY));
                            Log.d(DEBUG_TAG, "street ==== " + streetAddress);
                            Log.d(DEBUG_TAG, "city ==== " + city);
                            Log.d(DEBUG_TAG, "state ==== " + state);
                            Log.d(DEBUG_TAG, "zip ==== " + zipCode);
                            Log.d(DEBUG_TAG, "country ==== " + country);
                        }
                        cursorA.close();
                        
                        // query for everything 
                       cursor = getContentResolver().query(result, null,null, null, null);
       
                        if (cursor.moveToFirst()) {
                        	
                        	// HAS_PHONE_NUMBER is stored as a numeric string such as "0" or "1",
                        	// so it is parsed before the test.
                        	int 	hasPhoneNumber =Integer.parseInt(cursor.getString(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER)));
				              
				              if (hasPhoneNumber > 0) {
				                  Log.d(DEBUG_TAG, " hasPhoneNumber ==== " + hasPhoneNumber);
			                  // now read the phone numbers
		                    Cursor phoneCursor = getContentResolver().query(
		                            Phone.CONTENT_URI,
		                        null,
		                        Phone.CONTACT_ID + " = ?", 
		                        new String[] { id }, 
		                        null);
		                   
		                   // Sorts each phone number into one field by type. With two mobile
		                   // numbers the second overwrites the first, and types other than these
		                   // five are only logged.
		                   while (phoneCursor.moveToNext())
			                {
		                	   String typestr=phoneCursor.getString(phoneCursor.getColumnIndex(Phone.TYPE));
		                	   String number = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DATA));
		                	   int    type = Integer.parseInt(typestr);
		                	   switch (type)
		                	   {
	                               case Phone.TYPE_HOME  :
					   	{phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DATA));
					   	break;}
					   	
	                               case Phone.TYPE_FAX_HOME  :
					   	{homeFax = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DATA));
					   	break;}
					   	
	                               case Phone.TYPE_WORK  :
					   	{workNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DATA));
					   	break;}
	                               case Phone.TYPE_FAX_WORK  :
					   	{workFax = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DATA));
					   	break;}
					   	
	                               case Phone.TYPE_MOBILE  :
					   	{mobileNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DATA));
					   	   break;}                       
		                	   }
	                          Log.d(DEBUG_TAG, "Phone No. >> " + number + " Type >> " + type);
		                }
		                    phoneCursor.close();
						}
						Cursor emailCursor = getContentResolver().query(
	                        Email.CONTENT_URI, 
	                        null,
	                        Email.CONTACT_ID + " = ?", 
	                        new String[] { id }, 
	                        null);
	                   		                
	                    // Only the contact's first email row is used.
	                    if (emailCursor.moveToFirst()) {
	                        email = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));
	                        Log.d(DEBUG_TAG, "email === " + email);

	                    }
	                    emailCursor.close();
	 
                        }
                        // put this stuff into the new activity
                        Intent intentAddContact = new Intent(Contacts_Activity.this, Add_Contact_Activity.class);
                        // The collected fields travel as string extras. startActivity is used
                        // here, not startActivityForResult, so no result comes back; the list
                        // refreshes through onStart.
                        intentAddContact.putExtra("importAll", "1");
                        intentAddContact.putExtra("email", email);
                        intentAddContact.putExtra("firstname", firstName);
                        intentAddContact.putExtra("middlename", middleName);
                        intentAddContact.putExtra("lastname", lastName);
                        intentAddContact.putExtra("phone", phoneNumber);
                        intentAddContact.putExtra("mobile", mobileNumber);
                        intentAddContact.putExtra("workphone", workNumber);
                        intentAddContact.putExtra("workfax", workFax);
                        intentAddContact.putExtra("fax", homeFax);
						startActivity(intentAddContact);
						
						
                      
                    } catch (Exception e) {
                        // Any failure while reading the contact, such as a missing column, ends up
                        // here; it is logged and no add screen opens.
                        Log.e(DEBUG_TAG, "Failed to get email data", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
            }
        } else {
            // gracefully handle failure
            Log.w("", "Warning: activity result not ok");
        }
    }
	public void LoadMore_Click(View v)
	{
		// Doubles the page size and then reruns the whole refresh. Page 1 is requested again with
		// more rows, so the list is replaced, not appended: 10 rows become 20.
		pageSize=pageSize*2;
		getContactsCount();
	}
	public void Search_Click(View v)
	{
		// Takes the new filter from the field; pageSize is kept, so a search after two load-more
		// taps still asks for 40 rows.
		searchText = _etSearch.getText().toString();
		getContactsCount();
	}

	/**
	 * First step of every refresh. Without a network it only shows an alert; otherwise the count
	 * reply reaches onTaskComplete with flag 1, which calls LoadData when the count is above zero.
	 */
	private void getContactsCount(){
		if (Utils.isNetworkAvailable(this) == false) {
			Utils.alertMsg(this, getString(R.string.no_internet) , getString(R.string.no_internet_details));
		} else {
			flag=1;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
			nameValuePairs.add(new BasicNameValuePair("filter", searchText));
			nameValuePairs.add(new BasicNameValuePair("listID", EmailApp.helper.getCurrentListID()));
			new APIAsync(this,"Loading..").execute("listGetContactsCount", nameValuePairs);
		}
		
	}
	
	/**
	 * Second step of a refresh: asks for page currentPage of pageSize rows with the same filter,
	 * leaving ordering and sort order empty, and the reply returns under flag 2.
	 */
	private void LoadData() {
		
	flag = 2;
	String pageNumber = String.valueOf(currentPage);
	String spageSize = String.valueOf(pageSize);
	
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
	nameValuePairs.add(new BasicNameValuePair("filter", searchText));
	nameValuePairs.add(new BasicNameValuePair("listID", EmailApp.helper.getCurrentListID()));
	nameValuePairs.add(new BasicNameValuePair("pageNumber", pageNumber));
	nameValuePairs.add(new BasicNameValuePair("pageSize", spageSize));
	nameValuePairs.add(new BasicNameValuePair("orderBy", ""));
	nameValuePairs.add(new BasicNameValuePair("sortOrder", ""));
	Log.v("","data fetched from API ...sam");
	new APIAsync(this,"Loading...").execute("listGetContacts", nameValuePairs);
		
	}
	private void renderPaging() {
		Log.e("", "total recs = " + String.valueOf(totalRecords));
		// The bottom bar shows only while there are more records than rows requested: with 25
		// records it shows at pageSize 10 and 20 and hides at 40.
		if (totalRecords == 0) {
			_llBotom.setVisibility(View.GONE);
		} else if (totalRecords <= pageSize) {
			_llBotom.setVisibility(View.GONE);
		} else {
			_llBotom.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * pos is an index into contactsArray. The confirm dialog cannot be dismissed with back or an
	 * outside tap, so the user must choose Delete or Cancel.
	 */
	private void DeleteContact(int pos){
		  Log.d("","Delete Clicked at "+pos);
	  final int position = pos;
	  AlertDialog.Builder ad = new AlertDialog.Builder(this);
      ad.setCancelable(false);
      ad.setTitle(getResources().getString(R.string.confirm_delete));
      ad.setMessage(getResources().getString(R.string.are_you_sure));
          
          ad.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
                  try{
                      // The contact is deleted by email address, not ID. If the row has no "email"
                      // field, getString throws and no request is sent.
                      String email = contactsArray.get(position).getString("email");
                  flag=4;
           	  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
           	  nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
           	  nameValuePairs.add(new BasicNameValuePair("email", email));
           	  nameValuePairs.add(new BasicNameValuePair("listID",  EmailApp.helper.getCurrentListID()));
           	  // The reply comes back under flag 4; on success the activity restarts to show the
           	  // shorter list.
           	  new APIAsync(Contacts_Activity.this,"Loading..").execute("listdeleteemailcontact", nameValuePairs);
                  } catch (Exception e) {
         	        e.printStackTrace();
         	  }
              }
          });
          ad.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
              }
          });
          ad.show();

	}
	
	private void renderList() { 
		
		 // A new adapter over the current contactsArray is built on each load, so the whole list
		 // is redrawn rather than updated.
		 ItemsAdapter itemsAdapter = new ItemsAdapter(
				 getApplicationContext(), 
						 R.layout.listview_item, 
						 contactsArray);
		 
		 _lvContacts.setAdapter(itemsAdapter);		

	}
	
	/**
	 * Adapter that binds each contact JSON object to a row showing its email. A tap on a row
	 * either toggles its delete panel, after a swipe, or opens the contact for editing.
	 */
	private class ItemsAdapter extends BaseAdapter{

		ArrayList<JSONObject> items;
        Context con;
		LayoutInflater vi;
		
		public ItemsAdapter(Context context, int textViewResourceId,
				ArrayList<JSONObject> items) {
			// The adapter holds the same list object as contactsArray, so positions passed to its
			// listeners index that field too.
			this.items = items;
			con=context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final int pos=position;
			// A recycled row view is reused as is; a new one is inflated only when the list has
			// none to hand.
			if (v == null) {
	            vi = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.listview_item, null);
			}
			final View res = v;
			
			// A new detector per bind is set as the touch listener, so it sees the touch before
			// the click fires and onClick can ask whether that touch was a swipe.
			final SwipeDetector swipeDetector = new SwipeDetector();

			res.setOnTouchListener(swipeDetector);
			
			res.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
						Log.d("","onItemClick");
						Log.d("","Swipe Detected == "+swipeDetector.swipeDetected());
                
						// a swipe toggles the delete button instead of opening the contact
						if (swipeDetector.swipeDetected() &&
						getIntent().getStringExtra("is_master_unsub").equals("0"))
						{
						Log.d("","Swipe Detected at "+pos); 
						final LinearLayout _llDel = (LinearLayout)res.findViewById(R.id.llDelete);
						final Button delete= (Button)res.findViewById(R.id.btnDelete);
						// The delete button is rebound on each swipe so it deletes this row's
						// position, even when the row view has been recycled from another
						// position.
						delete.setOnClickListener(new OnClickListener(){

							public void onClick(View v) 
		  					{
								DeleteContact(pos);
		  					}
						});		
						if(_llDel!=null ){
							Log.d("","not null" );
							// Each swipe flips the panel, so a second swipe on the same row hides
							// it again.
							if(_llDel.getVisibility()==View.GONE)
							{
								_llDel.setVisibility(View.VISIBLE);
								Log.d("","set visible" );
							}
							else
							{
								_llDel.setVisibility(View.GONE);
								Log.d("","set gone" );
							}
						}
						
					}
					else
					{	
						Log.d("","lvDraftList item clicked");	
						try{
							
							if (getIntent().getStringExtra("is_master_unsub").equals("0")){
								// Stores the contact's email and ID in the shared helper before
								// opening Add_Contact_Activity under request 1002; the add menu
								// clears these values first.
								JSONObject objContact = contactsArray.get(pos);
								EmailApp.helper.setCurrentEmailAddress(objContact.getString("email"));
								EmailApp.helper.setCurrentContactID(objContact.getString("id"));
								Log.d("","lvContacts item clicked");
									
									Intent intentAddContact = new Intent(Contacts_Activity.this, Add_Contact_Activity.class);
					        		startActivityForResult(intentAddContact, 1002);
												
								
								}

							}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}});

			try {
				
				JSONObject objContactList = items.get(position);
				
				// The row's tag holds the contact's "id" field.
				res.setTag(objContactList.get("id"));
				
				TextView _tvEmail= (TextView)res.findViewById(R.id.tvEmailName);
				_tvEmail.setText(objContactList.getString("email"));

				ImageView _img= (ImageView)res.findViewById(R.id.imageView1);
				_img.setVisibility(View.GONE);
				
				LinearLayout _llDel = (LinearLayout)res.findViewById(R.id.llDelete);
				// The delete panel is hidden on every bind, so a recycled row does not keep the
				// panel another row had opened.
				_llDel.setVisibility(View.GONE);
					 
			} catch (Exception e) {
			}
			return v;
		}

		@Override
		public int getCount() {
			// Row count comes from the list held by the adapter; it cannot be null here, because
			// renderList runs only after parse_json has filled contactsArray.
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
		
	}

	/**
	 * Handles every API reply. A reply containing "\"error" or an empty one is treated as an error
	 * and shown from its "error" field, as in {"error":"..."}; any other reply is read according
	 * to flag.
	 */
	@Override
	public void onTaskComplete(String result) {
		
		if(result.contains("\"error") ||  (result.length()==0))		  //error
			 {
				try {
					JSONObject objError = new JSONObject(result);
				 	Utils.alertMsg(this, getString(R.string.error), objError.getString("error"));
			 	}
				catch (Exception e) {
				}
			}
		else {
		
		
		if (flag==1) //get total recs
		{
			
				// The count reply is plain integer text; a count above zero chains straight into
				// the list request.
				totalRecords = Integer.parseInt(result);
			
			if(totalRecords>0)
				LoadData();
			else
			{   
				_llBotom.setVisibility(View.GONE);								
				Utils.alertMsg(this,"", getString(R.string.no_contacts_msg));
			}
				
			
		}
		else
		
		if (flag==2)  //Get contacts
		{
			try {
				// Parses the page into contactsArray, then sets the load-more bar from
				// totalRecords and pageSize before the list is drawn.
				contactsArray =	Utils.parse_json(result);
				
				renderPaging();
                renderList();
             	
			} catch (Exception e) {

			}
			
		}
		else 
			if (flag==3) //after adding contacts
			{				
								
	        // Line breaks are stripped because parseInt rejects them; a reply of "12\r\n" becomes
	        // 12. A code of 1 or more is success and triggers a refresh.
	        String s = result.replace("\r", "").replace("\n", "");
	        int retCode = Integer.parseInt(s);
	        
	        if (retCode >= 1) {
	            getContactsCount();
	            Utils.alertMsg(this,"", getString(R.string.contacts_successfully_added));	            
	        } else {
	            String msg = "OK";
	            String title = "OK";
	            // Zero and negative codes map to error messages: -2 shows contact_exists_err_msg
	            // under the error title. Codes below -4 keep the "OK" title and message.
	            switch (retCode) {
	                case 1:
	                    msg = getString(R.string.contact_added_msg);
	                    title = "";
	                    break;
	                case 0:
	                    msg = getString(R.string.contact_date_invalid);
		                  title = getString(R.string.error);
	                    break;
	                case -1:
	                    msg = getString(R.string.contact_email_invalid);
		                  title = getString(R.string.error);
	                    break;
	                case -2:
	                    msg = getString(R.string.contact_exists_err_msg);
		                  title = getString(R.string.error);
	                    break;
	                case -3:
	                    msg = getString(R.string.contact_master_unsub_err_msg);
		                  title = getString(R.string.error);
	                    break;
	                case -4:
	                    msg = getString(R.string.contact_max_limit_exceed_err_msg);
	                    title = getString(R.string.error);
	                    break;
	            }
	            if (retCode != 1) {
	                Utils.alertMsg(this,title, msg);
	            }
	        }
				
			} // End of flag=3
			else if (flag==4)  // delete by email
			{
				// On a reply containing "true", the activity is relaunched with its own intent, so
				// the "is_master_unsub" extra is kept and the new instance reloads the list in
				// onStart. Any other reply does nothing.
				if(result.contains("true"))
				{
				  Intent intent = getIntent();
	              finish();
	              startActivity(intent);
				}
				
			}
				
		}
	}

	/**
	 * Background task that collects every device contact with at least one email into one list of
	 * indexed form fields, then posts them in a single listAddContacts request.
	 */
	public class LoadWithProgressDialog extends AsyncTask<Void, Void, Boolean> {

		private Context c;
		private String title;
		private String message;
		private ProgressDialog pd;
		/**
		 * Filled on the background thread and read in onPostExecute, which runs only after
		 * doInBackground has returned.
		 */
		List<NameValuePair> nameValuePair;
		/**
		 * Counts the contacts added so far; it is both the index in each field name and the test
		 * for whether anything is uploaded.
		 */
		int i ;

		public LoadWithProgressDialog(Context context, String t, String m) {
			this.c = context;
			this.title = t;
			this.message = m;
			this.nameValuePair = new ArrayList<NameValuePair>();
			i = 0;
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
			// dismisses it.
			this.pd = ProgressDialog.show(c, title, message, false, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				ContentResolver cr = getContentResolver();
				Cursor cursor = cr.query(Contacts.CONTENT_URI, null, null, null,
						null);
				// For each contact, only those with an email row are kept, and only their first
				// email, first structured name row and first phone number are used.
				while (cursor.moveToNext()) {

					String id = cursor.getString(cursor
							.getColumnIndex(Contacts._ID));
					String firstName = "", lastName = "", phone = "";

					Cursor emailCur = cr.query(Email.CONTENT_URI, null,
							Email.CONTACT_ID + " = ?", new String[] { id }, null);
					if (emailCur.moveToFirst()) {

						String email = emailCur.getString(emailCur
								.getColumnIndex(Email.DATA));
						String structuredNameWhere = ContactsContract.Data.CONTACT_ID
								+ " = ? AND "
								+ ContactsContract.Data.MIMETYPE + " = ?";
						String[] structuredNameWhereParams = new String[] { id,
								StructuredName.CONTENT_ITEM_TYPE };
						Cursor cursorN = getContentResolver().query(
								ContactsContract.Data.CONTENT_URI, null,
								structuredNameWhere, structuredNameWhereParams,
								null);
						if (cursorN.moveToFirst()) {
							lastName = cursorN.getString(cursorN
									.getColumnIndex(StructuredName.FAMILY_NAME));
							firstName = cursorN.getString(cursorN
									.getColumnIndex(StructuredName.GIVEN_NAME));
						}
						cursorN.close();

						Cursor phoneCursor = cr.query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null, Phone.CONTACT_ID + " = ?",
								new String[] { id }, null);

						if (phoneCursor.moveToFirst()) {
							phone = phoneCursor
									.getString(phoneCursor
											.getColumnIndex(Phone.DATA));
						}
						phoneCursor.close();

						Log.d(DEBUG_TAG, "email ==== " + email);
						Log.d(DEBUG_TAG, "first name ==== " + firstName);
						Log.d(DEBUG_TAG, "last name ==== " + lastName);
						Log.d(DEBUG_TAG, "phone ==== " + phone);
						
						// The given and family name columns can be null for contacts without those
						// parts, so nulls become empty strings before they are sent.
						if(firstName==null)
						{
							firstName="";
						}
						if(lastName==null)
						{
							lastName="";
						}
						if(phone==null)
						{
							phone="";
						}

						// Field names carry the contact index and the column, so the first contact
						// gives "contacts[0][Email]" and the second gives "contacts[1][Phone]".
						nameValuePair.add(new BasicNameValuePair(String
								.format("contacts[%d][%s]", i, "Email"), email));
						nameValuePair.add(new BasicNameValuePair(String
								.format("contacts[%d][%s]", i, "First Name"),
								firstName));
						nameValuePair.add(new BasicNameValuePair(String
								.format("contacts[%d][%s]", i, "Last Name"),
								lastName));
						nameValuePair.add(new BasicNameValuePair(String
								.format("contacts[%d][%s]", i, "Phone"), phone));
						i++;
					}
					emailCur.close();
				}
				cursor.close();
			} catch (Exception e) {
				Utils.toastMessage(Contacts_Activity.this, "Error while importing");
			}

			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after the scan. The dialog is closed first, then either the
			// upload starts or an alert explains that no contact with an email was found.
			pd.dismiss();
		    if (i > 0) {

	    		// flag is set just before the request, so the reply is read as a bulk add result.
	    		// Token, list ID and optin "0" follow the contact fields in the same list.
	    		flag = 3;
			    nameValuePair.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
				nameValuePair.add(new BasicNameValuePair("listID", EmailApp.helper.getCurrentListID()));
				nameValuePair.add(new BasicNameValuePair("optin",  "0"));
				new APIAsync(Contacts_Activity.this,"Saving...").execute("listAddContacts", nameValuePair);
	    	
		    } else {
		    	Utils.alertMsg(Contacts_Activity.this, "", 
		    			getString(R.string.no_contacts_found_with_email));
		    }
		}
	}
	
}
