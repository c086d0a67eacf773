/*
 * Shows a form for adding a contact, with one labelled text box per contact field. On creation it
 * reads the saved API token and posts it with the current list ID as a "listGetContactFields"
 * request. When the reply arrives, onTaskComplete takes the field labels from its first JSON
 * object and hands them to ItemsAdapter. The adapter and its text watchers keep the typed values
 * in the shared field list, one slot per row, so recycled row views do not lose input.
 */
package com.midara.email.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import org.json.JSONException;
import org.json.JSONObject;

public class AddContact_Activity extends Activity implements
		AsyncTaskCompleteListener {
	ListView _lvContactDetails;
	ArrayList<String>extraInfo,emailInfo,addressInfo,jobInfo,contactInfo;
	/**
	 * Parsed reply objects; only element 0 is read, both here and again in the adapter's getView.
	 */
	ArrayList<JSONObject> contactFieldList;
	
	/**
	 * Typed value for each row, indexed by row position; the ItemsAdapter constructor rebuilds it
	 * filled with empty strings.
	 */
	List<String> field;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.addcontact_activity);
		setTitle(getString(R.string.add_contact));
		// prefs must be set before LoadData runs, because LoadData reads the API token from it.
		prefs = getSharedPreferences("com.midara.email",
				Context.MODE_PRIVATE);
		LoadData();
	}

	SharedPreferences prefs;

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// getActionBar only exists from Honeycomb on, so older devices get no up arrow.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		return true;
	}

	ArrayList<ArrayList<String>>listOfItems;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = false;
		switch (item.getItemId()) {
		// The action bar's up arrow closes this screen.
		case android.R.id.home:
			finish();
			status = true;
			break;
		default:
			status = super.onOptionsItemSelected(item);
			break;
		}
		return status;
	}

	private void LoadData() {
		// Without a network the request is never sent, so onTaskComplete never runs and the list
		// stays empty behind the alert.
		if (Utils.isNetworkAvailable(this)) {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			// A missing token is sent as an empty string.
			nameValuePair.add(new BasicNameValuePair("token", prefs.getString(
					"API_Token", "")));
			nameValuePair.add(new BasicNameValuePair("listID", EmailApp.helper
					.getCurrentListID()));

			// This activity is passed as the AsyncTaskCompleteListener so onTaskComplete can
			// receive the reply.
			APIAsync mAsync = new APIAsync(this, "Loading...");

			mAsync.execute("listGetContactFields", nameValuePair);
		} else {
			Utils.alertMsg(this, getString(R.string.no_internet),
					getString(R.string.no_internet_details));

		}
	}

	private void renderList() {
		// Called only after contactInfo has been filled, since the adapter sizes field from it.
		_lvContactDetails=(ListView)findViewById(R.id.lvContactDetails);
		ItemsAdapter itemsAdapter=new ItemsAdapter(this, R.layout.addcontact_list_item, contactInfo);
		_lvContactDetails.setAdapter(itemsAdapter);
	}

	@Override
	public void onTaskComplete(String result) {
		// Any reply whose text contains a quote followed by error counts as a failure, and no list
		// is built.
		if (result.contains("\"error")) {
			Utils.alertMsg(this, "", getString(R.string.error_fetching_data));
		} else {
			String s = result;
			// A single object is wrapped so it parses as an array, e.g. {"4":"Name"} becomes
			// [{"4":"Name"}].
			if (!s.startsWith("[")) {
				s = "[" + result + "]";
			}
			contactFieldList = new ArrayList<JSONObject>();
			contactFieldList = Utils.parse_json(s);
			 
			// An empty array shows neither a list nor an alert.
			if (contactFieldList.size() > 0) {
				emailInfo=new ArrayList<>();addressInfo=new ArrayList<>();jobInfo=new ArrayList<>();extraInfo=new ArrayList<>();contactInfo=new ArrayList<>();
				listOfItems=new ArrayList<>();
				JSONObject objFields=contactFieldList.get(0);
				
				try {
					// Row 0 is the fixed label "Email". Key k fills row k-3, so "4" is row 1 and
					// "30" is row 27. That gives 1 + 26 + 1 = 28 labels, the count getCount
					// reports.
					contactInfo.add("Email");
					// getString throws JSONException for a missing key, which skips renderList(),
					// so no list is shown, only an error.
					String keyname=objFields.getString("4");
					if(keyname!=null)
						contactInfo.add(objFields.getString("4"));
					
						contactInfo.add(objFields.getString("5"));
						contactInfo.add(objFields.getString("6"));
						contactInfo.add(objFields.getString("7"));
						contactInfo.add(objFields.getString("8"));
						contactInfo.add(objFields.getString("9"));
						contactInfo.add(objFields.getString("10"));
						contactInfo.add(objFields.getString("11"));
						contactInfo.add(objFields.getString("12"));
						contactInfo.add(objFields.getString("13"));
						contactInfo.add(objFields.getString("14"));
						contactInfo.add(objFields.getString("15"));
						contactInfo.add(objFields.getString("16"));
						contactInfo.add(objFields.getString("17"));
					
					contactInfo.add(objFields.getString("18"));
					contactInfo.add(objFields.getString("19"));
					contactInfo.add(objFields.getString("20"));
					contactInfo.add(objFields.getString("21"));
					contactInfo.add(objFields.getString("22"));
					contactInfo.add(objFields.getString("23"));
					contactInfo.add(objFields.getString("24"));
					contactInfo.add(objFields.getString("25"));
					contactInfo.add(objFields.getString("26"));
					contactInfo.add(objFields.getString("27"));
					contactInfo.add(objFields.getString("28"));
					contactInfo.add(objFields.getString("29"));
					String key30=objFields.getString("30");
					if(key30!=null)
						contactInfo.add(objFields.getString("30"));
				emailInfo=null;
				
				addressInfo=null;
				
				jobInfo=null;
				
				extraInfo=null;
					renderList();
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.alertMsg(this, "", getString(R.string.error_fetching_data));
				}
			}
		}
	}

	/**
	 * Builds one row per label, with a label, a text box and an optional section header.
	 */
	private class ItemsAdapter extends BaseAdapter {
		ArrayList<String> items;
		Context con;
		ArrayList<ArrayList<String>> items1;
		LayoutInflater vi;
		int sections=4;
		public ItemsAdapter(Context context, int textViewResourceId,
				ArrayList<String> items) {

			this.items = items;
			con=context;
			
			// Every new adapter discards earlier input by refilling field with empty strings.
			field=new ArrayList<String>(items.size());
			
			for(int i=0;i<items.size();i++){
				field.add(i,"");
			}
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;
			ViewHolder holder;
			
			if(v==null){
				vi = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.addcontact_list_item, null);
				holder = new ViewHolder();
				
				holder._tvSeparator=(TextView)v.findViewById(R.id.tvSeparator);
				holder._tvField=(TextView)v.findViewById(R.id.tvFieldName);
				holder._etValue=(EditText)v.findViewById(R.id.etFieldValue);
				// Keeps what is typed in field, under the row the box shows now.
				final ViewHolder shown = holder;
				holder._etValue.addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
					public void onTextChanged(CharSequence text, int start, int before, int count) {}
					public void afterTextChanged(Editable text) {
						field.set(Integer.parseInt(shown.tag), text.toString());
					}
				});
			
				v.setTag(holder);
			}
			else{
				holder=(ViewHolder)v.getTag();
			}
			
			try{
				JSONObject object=contactFieldList.get(0);
				
				ArrayList<String> fieldlist = new ArrayList<String>();
				
				
				
				holder._tvField.setText(items.get(position));
				
				
				// The tag must change before setText below. setText fires the watcher, which then
				// stores the value in the new row's slot, not in the slot of the row this recycled
				// view showed before.
				holder.tag=String.valueOf(position);//expose order associated with the view
				holder._etValue.setTag(holder.tag);
				
				// Restores any earlier input for this row when it scrolls back into view.
				holder._etValue.setText(field.get(position));
				
				// Row 27 is the last row, so its keyboard shows a Done key labelled "Save"; every
				// other row moves on with Next.
				if(position==27){
				holder._etValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
				
				holder._etValue.setImeActionLabel("Save", EditorInfo.IME_ACTION_DONE);}
				else{
					holder._etValue.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				}
			
				// Headers start four groups: rows 0–3, 4–11, 12–20 and 21–27.
				if (position == 0 || position == 4 || position == 12 || position == 21) {
					holder._tvSeparator.setVisibility(View.VISIBLE);
				} 
				else{
					holder._tvSeparator.setVisibility(View.GONE);
				} 
				
			}catch(Exception exception){
			}
			
			
			return v;
		}

		@Override
		public int getCount() {
			// Fixed at 28 rather than items.size(); this equals the number of labels
			// onTaskComplete adds.
			return 28;
		}

		@Override
		public Object getItem(int pos) {
			// Rows are built from position alone, so no item object or ID is supplied.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

	}
	
	/**
	 * Caches a row's views, plus the row position as a string, for reuse when the view is
	 * recycled.
	 */
	private class ViewHolder{
		TextView _tvSeparator,_tvField;
		EditText _etValue;
		String tag;
	}
}
