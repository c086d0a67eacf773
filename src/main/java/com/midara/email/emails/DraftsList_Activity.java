/*
 * Shows the user's draft emails ten at a time, loaded from a remote API. Every load makes two
 * requests in turn: first a count (emailGetCount), then the rows of the current page (emailGet).
 * The shared field flag records which request was sent last, so that onTaskComplete knows how to
 * read the single string reply. The paging buttons and a confirmed delete all restart at the count
 * step, so the page bounds are always worked out from a fresh total. A tap on a row opens that
 * draft for editing, passing its id through EmailApp.helper rather than the intent.
 */
package com.midara.email.emails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.midara.email.classes.SwipeDetector;
import com.midara.email.classes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DraftsList_Activity extends Activity implements AsyncTaskCompleteListener {

	SharedPreferences prefs;
	ArrayList<JSONObject> draftsListArray;
	ListView _lvDraftsList;
	Button _btnNext, _btnPrev, _btnPage;
	/**
	 * currentPage is 1-based. pageSize is set to 10 in onCreate and is used both in the request
	 * and in the paging arithmetic.
	 */
	int currentPage, totalRecords, currentRows, pageSize;
	TextView _tvPagePosition;
	/**
	 * 1 means a count request, 2 a page request and 3 a delete request. It is set just before each
	 * request, so a reply is read according to the last request sent.
	 */
	int flag = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draftslist_activity);
		setTitle(getString(R.string.draft_emails));
		prefs = this.getSharedPreferences("com.midara.email", MODE_PRIVATE);

		_btnNext = (Button) findViewById(R.id.btnNextPage);
		_btnPrev = (Button) findViewById(R.id.btnPrevPage);
		_btnPage = (Button) findViewById(R.id.btnCurrentPage);
		
		currentPage = 1;
		totalRecords = 0;
		currentRows = 0;
		pageSize = 10;

		// Starts the count-then-page sequence for page 1.
		getTotalRecords();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Clears the shared email id so that no later screen picks up a draft from this
				// list.
				EmailApp.helper.setEmailID("");
				finish();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return (retValue);
	}
	
	/**
	 * renderPaging shows Next only when a later page exists and Prev only when an earlier one
	 * does, so currentPage stays within range.
	 */
	public void Next_Click(View v) {
		currentPage++;
		getTotalRecords();
	}

	public void Prev_Click(View v) {
		currentPage--;
		getTotalRecords();
	}

	/**
	 * Reloads the current page with a fresh count.
	 */
	public void Page_Click(View v) {
		getTotalRecords();
	}

	private void getTotalRecords() {
		flag = 1;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Sends the stored token, or "" if none is saved. The filter and status values match those
		// in LoadData.
		nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
		nameValuePairs.add(new BasicNameValuePair("filter", ""));
		nameValuePairs.add(new BasicNameValuePair("status", "0"));
		APIAsync asyncGetCount = new APIAsync(DraftsList_Activity.this, "Loading..");
		asyncGetCount.execute("emailGetCount", nameValuePairs);
	}
	
	private void LoadData() {
		flag = 2;
		String pageNumber = String.valueOf(currentPage);
		String spageSize = String.valueOf(pageSize);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
		nameValuePairs.add(new BasicNameValuePair("filter", ""));
		nameValuePairs.add(new BasicNameValuePair("status", "0"));
		nameValuePairs.add(new BasicNameValuePair("pageNumber", pageNumber));
		nameValuePairs.add(new BasicNameValuePair("pageSize", spageSize));
		nameValuePairs.add(new BasicNameValuePair("orderBy", ""));
		nameValuePairs.add(new BasicNameValuePair("sortOrder", ""));
		APIAsync asyncGetEmail = new APIAsync(DraftsList_Activity.this, "Loading...");
		asyncGetEmail.execute("emailGet", nameValuePairs);
	}
	
	/**
	 * Redraws the paging bar from totalRecords, pageSize and currentPage. It must run after the
	 * count reply has set totalRecords.
	 */
	private void renderPaging() {
		LinearLayout _llPaging;
		_llPaging = (LinearLayout) this.findViewById(R.id.llPaging);
		
		if(totalRecords == 0) {
			_llPaging.setVisibility(View.GONE);
			Utils.alertMsg(DraftsList_Activity.this, "", "No draft emails present");
		} else if (totalRecords <= pageSize) {
			_llPaging.setVisibility(View.GONE);
		} else {
			_llPaging.setVisibility(View.VISIBLE);
			// This rounds up: 23 records gives 23 / 10 = 2, and since 23 > 20 it becomes 3 pages.
			int totalpages = totalRecords / pageSize;
			if (totalRecords > (pageSize * totalpages)) {
				totalpages++;
			}

			// On page 3 of 23 records, start is 21 and end is 30, capped to 23, so the button
			// reads "21 - 23 of 23".
			int startrecord = (pageSize * (currentPage - 1)) + 1;
			int endrecord = (startrecord + pageSize) - 1;
			if (endrecord > totalRecords) {
				endrecord = totalRecords;
			}

			_btnPage.setText(String.format("%d - %d of %d", startrecord, endrecord, totalRecords));

			// INVISIBLE rather than GONE keeps the space, so the page button does not shift.
			if (currentPage > 1) {
				_btnPrev.setVisibility(View.VISIBLE);
			} else {
				_btnPrev.setVisibility(View.INVISIBLE);
			}

			if (currentPage < totalpages) {
				_btnNext.setVisibility(View.VISIBLE);
			} else {
				_btnNext.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * pos is an index into draftsListArray. Nothing is sent until the user confirms.
	 */
	private void DeleteEmail(int pos) {
		Log.d("", "Delete Clicked at " +  pos);
		final int position = pos;
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setCancelable(false);
		ad.setTitle(getResources().getString(R.string.confirm_delete));
		ad.setMessage(getResources().getString(R.string.are_you_sure));
		ad.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

				try {
					// The id is read when the user confirms, from whatever list is loaded at that
					// moment.
					String emailID = draftsListArray.get(position).getString("id");

					// Setting flag to 3 makes the reply restart the count rather than be parsed as
					// rows.
					flag = 3;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
					nameValuePairs.add(new BasicNameValuePair("emailID", emailID));

					// Call API to delete the email
					new APIAsync(DraftsList_Activity.this, "Loading..").execute("emailDelete", nameValuePairs);

				} catch (Exception e) {
					// If the row has no id, no request is sent and the list stays as it is.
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
	
	/**
	 * Builds a new adapter over the newly parsed draftsListArray on every page load.
	 */
	public void renderList() {
		_lvDraftsList = (ListView) findViewById(R.id.lvDraftsList);
		ItemsAdapter itemsadapter = new ItemsAdapter(this, R.layout.listview_item, draftsListArray);
		_lvDraftsList.setAdapter(itemsadapter);
	}
	
	private class ItemsAdapter extends BaseAdapter{
		ArrayList<JSONObject> items;
		Context con;
		LayoutInflater vi;

		public ItemsAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
			this.items = items;
			this.con = context;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Copied to a final local so the click listeners can refer to this row's position.
			final int pos = position;
			View v = convertView;
			JSONObject objDrafts;

			// Reuses a recycled row view and inflates a new one only when none is given.
			if (v == null) {
				vi = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listview_item, null);
			}

			// A new detector is attached on every bind. The click listener asks it whether the
			// touch was a swipe, to tell a swipe from a tap.
			final SwipeDetector swipeDetector = new SwipeDetector();
			v.setOnTouchListener(swipeDetector);
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("", "onItemClick");
					Log.d("", "Swipe Detected == " + swipeDetector.swipeDetected());
					
					// After a swipe, the click toggles this row's delete strip and points its
					// button at DeleteEmail for this position.
					if (swipeDetector.swipeDetected()) {
						Log.d("", "Swipe Detected at " + pos);
						final LinearLayout _llDel = (LinearLayout) v.findViewById(R.id.llDelete);
						Button delete = (Button) v.findViewById(R.id.btnDelete);
						delete.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								DeleteEmail(pos);
							}
						});

						if(_llDel != null) {
							Log.d("", "not null");
							if(_llDel.getVisibility() == View.GONE) {
								_llDel.setVisibility(View.VISIBLE);
								Log.d("", "set visible");
							} else {
								_llDel.setVisibility(View.GONE);
								Log.d("", "set gone");
							}
						}
					} else {
						Log.d("", "lvDraftList item clicked");
						try {
							// Stores the name and id in EmailApp.helper, where EditDrafts_Activity
							// reads them.
							JSONObject objEmail = draftsListArray.get(pos); 
							EmailApp.helper.setCurrentEmailName(objEmail.getString("emailName"));
							EmailApp.helper.setEmailID(objEmail.getString("id"));
							Intent intentEdit = new Intent(DraftsList_Activity.this, EditDrafts_Activity.class);
							startActivity(intentEdit);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			

			try {
				// If a key is missing, the row keeps whatever text the recycled view had.
				objDrafts = items.get(position);
				TextView _tvEmailName = (TextView) v.findViewById(R.id.tvEmailName);
				_tvEmailName.setText(objDrafts.getString("emailName"));
				LinearLayout _llDel = (LinearLayout) v.findViewById(R.id.llDelete);
				// The strip is hidden on every bind, so a recycled view does not show a strip
				// opened on another row.
				_llDel.setVisibility(View.GONE);
			} catch (Exception e) {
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

		// Any reply containing the text "error is read as an error object. If that object cannot
		// be parsed, nothing is shown.
		if (result.contains("\"error")) {
			JSONObject objError = null;
			try {
				objError = new JSONObject(result);
				Utils.alertMsg(DraftsList_Activity.this, getString(R.string.error), objError.getString("error"));
			} catch (Exception e) {
			}
		} else {
			if(flag == 1) {
				// The count reply is parsed as a plain integer. For example, on page 3 with 21
				// drafts, a delete leaves 20, and (3 - 1) * 10 = 20 >= 20, so the view steps back
				// to page 2. It steps back by only one page.
				totalRecords = Integer.parseInt(result);
				// A page left empty by a delete gives way to the one before it.
				if (currentPage > 1 && (currentPage - 1) * pageSize >= totalRecords)
					currentPage--;
				// get the emails list
				LoadData();
			} else if (flag == 2) {
				// If the parse fails, the paging bar and the list keep their previous state.
				draftsListArray = new ArrayList<JSONObject>();
				try {
					draftsListArray = Utils.parse_json(result);
					renderPaging();
					renderList();
				} catch (Exception e) {
				}
			} else if (flag == 3) {
				// The count changed, so go through the whole count-then-page sequence again.
				// currentPage is kept while it still has drafts.
				getTotalRecords();
			}
		}
	}

}
