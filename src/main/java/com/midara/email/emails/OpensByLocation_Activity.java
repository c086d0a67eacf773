/*
 * Fetches the per-country open counts for the current report and shows them as a list, one row per
 * country with a flag image, name and count. onCreate reads the preferences and calls LoadData,
 * which sends the token and report id through APIAsync with this activity as the completion
 * listener. onTaskComplete turns the response into mediaItems, keeping only countries with a
 * positive count, and renderList binds them to the list. The row adapter fills each row's text and
 * takes the flag bitmap from ImageThreadLoader, either at once or through a callback that
 * refreshes the list.
 */
package com.midara.email.emails;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class OpensByLocation_Activity extends Activity implements
		AsyncTaskCompleteListener {

	/**
	 * Assigned only in renderList, so it stays null until a response with rows has been parsed.
	 */
	ListView _lvOpensLoc;
	TextView _tvNoRecs;
	/**
	 * Null until a response with at least one row arrives; each such response replaces it with a
	 * new list.
	 */
	List<ImageDetails> mediaItems;
	SharedPreferences prefs;

	// //////////////////////////////////
	// ACTIVITY CALLBACKS
	// //////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.openslocation_activity);
		setTitle(getString(R.string.opens_by_loc));
		// Must be set before LoadData, which reads the API token from it.
		prefs = getSharedPreferences("com.midara.email",
				Context.MODE_PRIVATE);
		_tvNoRecs = (TextView) findViewById(R.id.tvNoRecords);
		LoadData();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// getActionBar exists only from API level 11 (Honeycomb), so older devices skip the up
		// button.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}

	// ////////////////////////////////
	// CUSTOM FUNCTIONS
	// ////////////////////////////////

	private void LoadData() {
		// With no network no request is sent and only the alert appears, leaving the list and the
		// no-records notice untouched.
		if (Utils.isNetworkAvailable(this)) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// A missing token is sent as an empty string rather than aborting the request.
			nameValuePairs.add(new BasicNameValuePair("token", prefs.getString(
					"API_Token", "")));
			nameValuePairs.add(new BasicNameValuePair("emailid",
					EmailApp.helper.getCurrentReportID()));
			new APIAsync(this, "Loading...").execute("reportGetOpenCountry",
					nameValuePairs);
		} else {
			Utils.alertMsg(this, getString(R.string.no_internet),
					getString(R.string.no_internet_details));
		}
	}

	/**
	 * Builds a new adapter over the current mediaItems on each call, replacing any earlier one.
	 */
	private void renderList() {
		_lvOpensLoc = (ListView) findViewById(R.id.lvOpensLocation);
		_lvOpensLoc.setAdapter(new MediaItemAdapter(this,
				R.layout.list_location_item, mediaItems));
	}

	// ////////////////////////////////
	// CUSTOM CLASS
	// ////////////////////////////////
	private class MediaItemAdapter extends ArrayAdapter<ImageDetails> {
		private final static String TAG = "MediaItemAdapter";
		private int resourceId = 0;
		private ImageThreadLoader imageLoader = new ImageThreadLoader();
		private LayoutInflater inflater;
		private Context context;

		public MediaItemAdapter(Context context, int textViewResourceId,
				List<ImageDetails> mediaItems) {
			// Passes 0 as the layout because getView inflates resourceId itself and never uses
			// ArrayAdapter's own row creation.
			super(context, 0, mediaItems);
			this.resourceId = textViewResourceId;
			inflater = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			this.context = context;
		}

		/**
		 * convertView is ignored, so each call inflates a fresh row from resourceId.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row in the list gets it own instance of the View.
			View view = inflater.inflate(resourceId, parent, false);

			// Then try to find the Views that will be filled in.
			TextView textTitle = null;
			TextView textDetail = null;
			ImageView image;
			try {
				textTitle = (TextView) view.findViewById(R.id.tvLabel);
				textDetail = (TextView) view.findViewById(R.id.tvDetailsLabelLoc);
				image = (ImageView) view.findViewById(R.id.imgIcon);
			} catch (ClassCastException e) {
				Log.e(TAG,
						"Your layout must provide an image and a text view with ID's icon and text.",
						e);
				throw e;
			}

			// Get the object that will provide data for this row.
			final ImageDetails item = getItem(position);
			Bitmap cachedImage = null;

			try {
				// Check cache for image, if not there loader calls
				// ImageLoadedListener when image is fetched from remote
				// location.
				cachedImage = imageLoader.loadImage(item.getImageUrl(),
						new ImageThreadLoader.ImageLoadedListener() {
							public void imageLoaded(Bitmap imageBitmap) {
								image.setImageBitmap(imageBitmap);
								notifyDataSetChanged();
							}
						});
			} catch (MalformedURLException e) {
				// A bad URL only loses the image; the row still gets its title and count.
				Log.e(TAG, "Bad remote image URL: " + item.getImageUrl(), e);
			}

			Log.e("", "open cnt details label == " + item.getDetail());
			textTitle.setText(item.getText());
			textDetail.setText(item.getDetail());
			// Apply the cached image that is already in memory.
			if (cachedImage != null){
				image.setImageBitmap(cachedImage);
			}


			// Returns the view for Android to use.
			return view;
		}
	}

	@Override
	public void onTaskComplete(String result) {
		// Any response containing the text "error (a quote and then error) is treated as a
		// failure, before any parsing.
		if (result.contains("\"error")) {
			// oops. there's been an api error
			Utils.alertMsg(this, "", getString(R.string.error_fetching_data));
		} else {
			// parse json object
			ArrayList<JSONObject> arrLoc = new ArrayList<JSONObject>();
			try {
				arrLoc = Utils.parse_json(result);
				if (arrLoc.size() > 0) {
					mediaItems = new ArrayList<ImageDetails>();
					JSONObject objLoc;
					for (int i = 0; i < arrLoc.size(); i++) {
						objLoc = arrLoc.get(i);
						String imgUrl = "";
						Log.e("Country >> "
								+ objLoc.getString("country_name"),
								"Open Count >> "
										+ objLoc.getString("openCount"));
						String cnt = objLoc.getString("openCount");
						// A blank count becomes "0" so parseInt does not throw; any other
						// non-numeric text throws and is handled in the catch below.
						if(cnt.trim().equals("")){
							cnt = "0";
						}
						// Only positive counts make a row, e.g. "0" is skipped, while "12" gets a
						// flag URL built from country_region and shows 12 as its detail.
						if (Integer.parseInt(cnt) > 0) {
							imgUrl = (String.format(
									"http://www.midara.com/images/flags/%s.png",
									objLoc.getString("country_region")));
							mediaItems.add(new ImageDetails(imgUrl, objLoc
									.getString("country_name"),
									cnt, objLoc));
						}

					}
					// show list, or the notice when no country has an open
					_tvNoRecs.setVisibility(mediaItems.size() > 0 ? View.GONE : View.VISIBLE);
					renderList();
				} else {
					// Shown too when the server returned no rows at all.
					_tvNoRecs.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// Any parse or key failure only prints the stack trace: no alert is shown and the
				// list keeps its previous state.
				e.printStackTrace();
			}

		}
	}

}
