/*
 * Shows the user's videos in pages of ten and lets them add, open or delete one. Every load first
 * asks the server for the video count through getTotalRecords. The shared flag field tells
 * onTaskComplete which reply it has: a count reply calls LoadData for the current page, and that
 * reply fills videosArray and mediaItems before renderPaging and renderList draw them. New videos
 * come from a YouTube list, the library or the camera, and library or camera videos then go to
 * VideoDescription_Activity. When the activity was started with a baseActivity extra, a newly
 * added video is handed back to the caller instead of the list reloading.
 */
package com.midara.email.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.BMEAPI;
import com.midara.email.classes.ImageDetails;
import com.midara.email.classes.ImageThreadLoader;
import com.midara.email.classes.SwipeDetector;
import com.midara.email.classes.Utils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VideoList_Activity extends Activity implements AsyncTaskCompleteListener {

	ListView _lvVideoList;
	Button _btnNext, _btnPrev, _btnPage;
	TextView _tvHeader;
	/**
	 * currentPage counts from 1, totalRecords holds the last count reply, and pageSize is set to
	 * 10 in onCreate.
	 */
	int currentPage, totalRecords, currentRows, pageSize;
	/**
	 * Tells onTaskComplete which request the next reply answers: 1 for the count, 2 for a page, 3
	 * for an add result, 4 for a delete. Each request sets it just before it is sent.
	 */
	int flag = 1;
	/**
	 * mediaItems is built from videosArray in the same order, one entry per video on the current
	 * page, so a row position indexes both lists.
	 */
	List<ImageDetails> mediaItems;
	String headerMsg = "";
	ArrayList<JSONObject> videosArray;
	SharedPreferences prefs;

	/**
	 * Holds the caller name from the baseActivity extra, and isBase is 1 when that extra was
	 * given. Rows return the video as a result only when this name equals EmailCompose.
	 */
	String baseActivity = "";
	int isBase = 0;
	/**
	 * Lets an error sent back by VideoDescription_Activity be shown only the first time. Later
	 * error replies fall through to the other branches and usually just reload the list.
	 */
	int displayErr = 1;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.imagelist_activity);

		setTitle(getString(R.string.view_videos));

		prefs = this.getSharedPreferences("com.midara.email",
				Context.MODE_PRIVATE);

		_btnNext = (Button) findViewById(R.id.btnNextPage);

		_btnPrev = (Button) findViewById(R.id.btnPrevPage);
		_btnPage = (Button) findViewById(R.id.btnCurrentPage);

		_tvHeader = (TextView) findViewById(R.id.tvHeader);

		currentPage = 1;
		this.totalRecords = 0;
		this.currentRows = 0;
		pageSize = 10;

		// With a caller name kept here, onActivityResult forwards it to VideoDescription_Activity,
		// so a new video can be passed back up.
		if (this.getIntent().hasExtra("baseActivity")) {
			baseActivity = this.getIntent().getStringExtra("baseActivity");
			isBase = 1;
			Log.d("", "base act - " + baseActivity);
		}

		// API call for the total number of videos
		this.getTotalRecords();
		// The header starts hidden, and setting its text through handler does not make it visible.
		_tvHeader.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("", "Video List - On Resume");
	}

	/**
	 * Fetches plan usage on a worker thread and builds headerMsg from image_usage and image_size.
	 * It then posts an empty message so that handler sets the text on the main thread, because
	 * views must not be touched from the worker. The reply is wrapped in brackets so that a single
	 * object parses as an array, and the loop keeps the last object.
	 */
	public void getClientPlanInfo() {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("token", prefs
						.getString("API_Token", "")));

				BMEAPI client = new BMEAPI();

				String retVal = client.postdata("clientgetplaninfo",
						nameValuePairs);

				JSONTokener tokener = new JSONTokener("[" + retVal + "]");

				try {
					JSONObject json_data = null;
					JSONArray finalResult = new JSONArray(tokener);

					for (int i = 0; i < finalResult.length(); i++) {
						json_data = finalResult.getJSONObject(i);
					}

					headerMsg = getString(R.string.you_are_using) + " "
							+ json_data.getString("image_usage") + " "
							+ getString(R.string.of) + " "
							+ json_data.getString("image_size");

				} catch (Exception e) {
					// An empty reply leaves json_data null, and headerMsg as it was.
				}

				// send message to handler
				handler.sendEmptyMessage(0);
			}
		};

		Thread mythread = new Thread(runnable);
		mythread.start();
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there. It ignores the
	 * message and only copies headerMsg into the header.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			_tvHeader.setText(headerMsg);
		}
	};

	// load option menu for listpage
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();

		// checking for sdk version..if h/c then only show action bar
		inflater.inflate(R.menu.add_menu, menu);
		// getActionBar exists only from Honeycomb on, hence the check. The up arrow then arrives
		// as android.R.id.home, which finishes the activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		return true;
	}

	// function to call each menu item on click
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_add:
			AddImage();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// next page btn click
	public void Next_Click(View v) {

		// No bound check is made here. renderPaging makes Next invisible on the last page, so it
		// cannot be clicked there. The count is fetched again before the page, so a changed total
		// is picked up.
		this.currentPage = this.currentPage + 1;

		this.getTotalRecords();
	}

	// prev page btn click
	public void Prev_Click(View v) {

		// Prev is made invisible on page 1 by renderPaging, so currentPage does not drop below 1
		// through this button.
		this.currentPage = this.currentPage - 1;

		this.getTotalRecords();
	}

	// cur page btn click
	public void Page_Click(View v) {

		// Reloads the same page after a fresh count.
		this.getTotalRecords();
	}

	/**
	 * The dialog positions fix the switch cases: 0 is YouTube, 1 is the library, 2 is the camera.
	 * Library and camera both use request code 2, so their videos take the same path in
	 * onActivityResult. The YouTube return uses 333 and only reloads the list.
	 */
	private void AddImage() {

		String[] items = { getString(R.string.youtube),
				getString(R.string.library), getString(R.string.camera) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, items);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// select_source
		builder.setTitle(getString(R.string.select_source));

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				switch (item) {

				case 1:
					// ACTION_PICK may have no handler on a device. startActivityForResult then
					// throws, and the catch turns that into a toast.
					try {
						Intent pickImageIntent = new Intent(
								Intent.ACTION_PICK,
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

						startActivityForResult(pickImageIntent, 2);
						dialog.cancel();
					} catch (Exception e) {
						Utils.toastMessage(VideoList_Activity.this, "Not Supported");
					}
					break;
				case 2:// Video Capturing..
					Intent cameraIntent = new Intent(
							MediaStore.ACTION_VIDEO_CAPTURE);
					startActivityForResult(cameraIntent, 2);
					break;
				case 0:

					dialog.cancel();
					Intent ytIntent = new Intent(VideoList_Activity.this,
							YoutubeList_Activity.class);
					startActivityForResult(ytIntent, 333);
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

	// handle response from sub activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("", "resultCode = " + resultCode + " requestCode = "
				+ requestCode + " result ok = " + RESULT_OK);

		// Only RESULT_OK is handled, so a cancelled picker, camera or description screen changes
		// nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == 2) {

				Uri mImageCaptureUri = data.getData();

				// Utils turns the content Uri into a file path. When that gives null, the Uri's
				// own path is used instead, and only a non-null path opens
				// VideoDescription_Activity.
				String path = Utils.getRealVideoPathFromURI(mImageCaptureUri,
						VideoList_Activity.this);

				Log.d("", "path >>" + path);

				if (path == null) {
					path = mImageCaptureUri.getPath();
				}

				if (path != null) {

					Intent videoDescIntent = new Intent(VideoList_Activity.this,
							VideoDescription_Activity.class);

					videoDescIntent.putExtra("videoPath", path);

					// Forwarding the caller name lets VideoDescription_Activity send back
					// baseActivity and videoID, which the 888 branch passes on to this activity's
					// caller.
					if (isBase == 1) {
						videoDescIntent
								.putExtra("baseActivity", baseActivity);
					}

					startActivityForResult(videoDescIntent, 888);
				}
			} else if (requestCode == 888) {

				if (data.hasExtra("error") && (displayErr == 1)) {
					Utils.alertMsg(this, getString(R.string.error), data
							.getExtras().getString("error"));
					displayErr = 0;
				} else if ((data.hasExtra("baseActivity"))
						&& (data.hasExtra("videoID"))) {

					// initialize a intent and set information into it
					Intent intent = new Intent();
					// Returns the new video in the same imageURL and videoID extras that a row
					// click returns in EmailCompose mode.
					intent.putExtra("imageURL",
							data.getExtras().getString("imageURL"));
					intent.putExtra("videoID",
							data.getExtras().getString("videoID"));

					// set result to intent holding bundled data
					setResult(RESULT_OK, intent);

					// destroy the current activity
					finish();
				} else {
					// Any other successful return reloads the list so the new video shows.
					this.getTotalRecords();
				}

			} else if (requestCode == 333) {
				this.getTotalRecords();
			}

		}
	}

	/**
	 * Starts every load. Flag 1 makes onTaskComplete read the reply as the count and then call
	 * LoadData. Without a network connection only an alert is shown and the list stays as it was.
	 */
	private void getTotalRecords() {
		if (Utils.isNetworkAvailable(this)) {
			flag = 1;

			List<NameValuePair> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));

			new  APIAsync(this, "Loading...").execute("videoGetCount", nameValuePairs);


		} else {
			Utils.alertMsg(this, getString(R.string.no_internet),
					getString(R.string.no_internet_details));
		}
	}

	/**
	 * Asks for page currentPage of pageSize videos, sent as strings; for example, page 3 goes as
	 * "3" and "10". Flag 2 makes onTaskComplete parse the reply into rows.
	 */
	private void LoadData() {

		if (Utils.isNetworkAvailable(this)) {
			flag = 2;
			String pageNumber = String.valueOf(this.currentPage);
			String spageSize = String.valueOf(this.pageSize);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token", prefs
					.getString("API_Token", "")));
			nameValuePairs.add(new BasicNameValuePair("pageNumber",
					pageNumber));
			nameValuePairs.add(new BasicNameValuePair("pageSize", spageSize));

			new APIAsync(this, "Loading...")
					.execute("videoGetList", nameValuePairs);
		} else {
			Utils.alertMsg(this, getString(R.string.no_internet),
					getString(R.string.no_internet_details));
		}
	}

	/**
	 * With zero videos the bar is hidden and an alert is shown. When one page holds everything the
	 * bar is just hidden. Otherwise it shows the record range and only the arrows that lead to an
	 * existing page.
	 */
	private void renderPaging() {

		LinearLayout _llPaging = (LinearLayout) findViewById(R.id.llPaging);

		if (this.totalRecords == 0) {

			_llPaging.setVisibility(View.GONE);

			Utils.alertMsg(this, "", getString(R.string.no_images_msg));
		} else if (this.totalRecords <= this.pageSize) {
			_llPaging.setVisibility(View.GONE);
		} else {
			_llPaging.setVisibility(View.VISIBLE);
			// This is ceiling division: with 25 videos, 25 / 10 = 2, and since 25 > 20 one more
			// page is added, making 3.
			int totalpages = this.totalRecords / this.pageSize;
			if (this.totalRecords > this.pageSize * totalpages) {
				totalpages = totalpages + 1;
			}

			// On page 3 of 25 videos, start is 21 and end is 30, which is cut to 25, so the button
			// reads "21 - 25 of 25".
			int startrecord = ((this.currentPage - 1) * this.pageSize) + 1;

			int endrecord = (startrecord + this.pageSize) - 1;

			if (endrecord > this.totalRecords) {
				endrecord = this.totalRecords;
			}

			_btnPage.setText(String.format("%d - %d of %d", startrecord,
					endrecord, this.totalRecords));

			if (this.currentPage > 1) {
				_btnPrev.setVisibility(View.VISIBLE);
			} else {
				_btnPrev.setVisibility(View.INVISIBLE);
			}

			if (this.currentPage < totalpages) {
				_btnNext.setVisibility(View.VISIBLE);
			} else {
				_btnNext.setVisibility(View.INVISIBLE);
			}

		}
	}

	// delete clicked
	private void DeleteVideo(int pos) {

		Log.d("", "Delete Clicked at " + pos);
		final int position = pos;

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		// Back and outside taps are ignored, so only the Delete or Cancel button closes the
		// dialog.
		ad.setCancelable(false);
		ad.setTitle(getResources().getString(R.string.confirm_delete));
		ad.setMessage(getResources().getString(R.string.are_you_sure_video_list));

		ad.setPositiveButton(getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
						try {
							// delete code

							String videoID = videosArray.get(position).getString("id");

							// The flag-4 reply restarts the load from the count, and the count
							// step steps back a page if this one is now empty.
							flag = 4;
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							nameValuePairs.add(new BasicNameValuePair("token",
									prefs.getString("API_Token", "")));
							nameValuePairs
									.add(new BasicNameValuePair("videoID", videoID));

							new APIAsync(VideoList_Activity.this, "Loading..").execute(
									"videoDelete", nameValuePairs);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		ad.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		ad.show();
	}

	private void renderList() {

		// Bind data + view to our adapter
		_lvVideoList = (ListView) findViewById(R.id.lvImageList);

		// A new adapter is made on every load, so a reload replaces all rows rather than updating
		// them.
		_lvVideoList.setAdapter(new MediaItemAdapter(this,
				R.layout.list_image_subtitle_item, mediaItems));


	}

	/**
	 * Draws each row with a title, a detail line and a thumbnail from ImageThreadLoader, and gives
	 * every row its own swipe and click handling.
	 */
	public class MediaItemAdapter extends ArrayAdapter<ImageDetails> {

		private final static String TAG = "MediaItemAdapter";

		private int resourceId = 0;

		private ImageThreadLoader imageLoader = new ImageThreadLoader();

		private Context context;
		private LayoutInflater inflater;

		public MediaItemAdapter(Context context, int resourceId,
				List<ImageDetails> mediaItems) {
			// Passes 0 as the layout because getView inflates resourceId itself and never calls
			// super.getView.
			super(context, 0, mediaItems);
			this.resourceId = resourceId;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}

		@Override
		public View getView(int position, final View convertView,
				final ViewGroup parent) {

			final int pos = position;

			// Inflate a new view for every row.
			View view = inflater.inflate(resourceId, parent, false);

			// A swipe toggles the delete button, a plain click opens or returns the video
			final SwipeDetector swipeDetector = new SwipeDetector();
			view.setOnTouchListener(swipeDetector);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Log.d("", "onItemClick");

					Log.d("", "Swipe Detected == " + swipeDetector.swipeDetected());
					// A click that the row's SwipeDetector marks as a swipe toggles llDelete
					// between GONE and VISIBLE. It also wires btnDelete to DeleteVideo for this
					// row.
					if (swipeDetector.swipeDetected()) {
						Log.d("", "Swipe Detected at " + pos);

						LinearLayout _llDel = (LinearLayout) v
								.findViewById(R.id.llDelete);

						Button delete = (Button) v.findViewById(R.id.btnDelete);
						delete.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								VideoList_Activity.this.DeleteVideo(pos);
							}
						});

						// Make Delete Visible
						if (_llDel != null) {
							Log.d("", "not null");
							if (_llDel.getVisibility() == View.GONE) {
								_llDel.setVisibility(View.VISIBLE);
								Log.d("", "set visible");
							} else {
								_llDel.setVisibility(View.GONE);
								Log.d("", "set gone");
							}
						}
					} else {
						Log.d("", "lvVideoList item clicked");

						try {
							ImageDetails item = mediaItems.get(pos);
							// Only an EmailCompose caller gets the video back as a result; any
							// other caller opens it for playing.
							if (baseActivity.equals("EmailCompose")) {

								Log.v("", "image url = " + item.getImageUrl());
								JSONObject objVideo = item.getImageObject();

								// initialize a intent and set information into
								// it
								Intent intent = new Intent();
								intent.putExtra("imageURL", item.getImageUrl());
								intent.putExtra("videoID", objVideo.getString("id"));
							
								// set result to intent holding bundled data
								setResult(RESULT_OK, intent);
							
								// destroy the current activity
								finish();
							
							} else {			
								JSONObject objVideo = item.getImageObject();
	
								Intent intentVideoDetail = new Intent(
										VideoList_Activity.this,
										WebContent_Activity.class);
								
								// Turns the stored src into an embed link by swapping /v/ for
								// /embed/ and dropping ?fs=1; for example, .../v/abc?fs=1 becomes
								// .../embed/abc. WebContent_Activity then places it in an iframe.
								intentVideoDetail.putExtra("videoSrc",
										objVideo.getString("video_src").replace("/v/","/embed/" ).replace("?fs=1", ""));
								
								intentVideoDetail.putExtra("videoCode",
										objVideo.getString("id"));
	
								// With VideoList as parent, WebContent_Activity does not offer its
								// add action, which it shows only for YoutubeList.
								intentVideoDetail.putExtra("parentActivity",
										"VideoList");
	
								startActivity(intentVideoDetail);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}

			});


			// Retrieve the UI widgets.
			TextView textTitle;
			TextView textDetail;
			final ImageView image;
			try {
				textTitle = (TextView) view.findViewById(R.id.tvLabel);
				textDetail = (TextView) view.findViewById(R.id.tvDetails);
				image = (ImageView) view.findViewById(R.id.imgPreview);
			} catch (ClassCastException e) {
				Log.e(TAG,
						"Your layout must provide an image and a text view with ID's icon and text.",
						e);
				throw e;
			}

			// Bind the data.
			ImageDetails item = getItem(position);


			Bitmap cachedImage = null;

			// A non-null return is shown right away. Otherwise the listener sets the bitmap when
			// it arrives and calls notifyDataSetChanged to redraw the rows.
			try {
				cachedImage = imageLoader.loadImage(item.getImageUrl(),
						new ImageThreadLoader.ImageLoadedListener() {
							@Override
							public void imageLoaded(Bitmap imageBitmap) {
								image.setImageBitmap(imageBitmap);
								notifyDataSetChanged();
							}
						});
			} catch (MalformedURLException e) {
				// A malformed URL leaves the row without a thumbnail, but its text is still shown.
				Log.e(TAG, "Bad remote image URL: " + item.getImageUrl(), e);
			}


			textTitle.setText(item.getText());
			textDetail.setText(item.getDetail());

			if (cachedImage != null) {
				image.setImageBitmap(cachedImage);
			}

			return view;
		}
	}

	@Override
	public void onTaskComplete(String result) {

		// Only a reply that is an error object counts as an error, since a video's name may begin
		// with the word. If it fails to parse, nothing is shown.
		if (result.startsWith("{\"error\"")) {
			try {
				JSONObject objError = new JSONObject(result);
				Utils.alertMsg(this, getString(R.string.error),
						objError.getString("error"));

			} catch (Exception ex) {

			}
		} else {

			if (flag == 1) {

				// The count reply is a bare integer. For example, after deleting the only video on
				// page 3 of 21, the count is 20; (3 - 1) * 10 = 20 >= 20, so page 2 loads instead.
				this.totalRecords = Integer.parseInt(result);
				// A page left empty by a delete gives way to the one before it.
				if (currentPage > 1 && (currentPage - 1) * pageSize >= totalRecords)
					currentPage--;

				// Load current page of Data
				LoadData();
			} else if (flag == 2) {
				videosArray = new ArrayList<JSONObject>();
				try {

					// A reply that is not already an array is wrapped for Utils.parse_json, so a
					// bare object becomes a one-element list.
					if (!result.startsWith("[")) {
						result = "[" + result + "]";
					}

					videosArray = Utils.parse_json(result);

					mediaItems = new ArrayList<ImageDetails>();

					// Each video needs video_name and video_image. A missing key jumps to the
					// catch, which shows the fetch error alert without redrawing paging or rows.
					for (int i = 0; i < videosArray.size(); i++) {

						JSONObject objImg = videosArray.get(i);

						String videoName = objImg.getString("video_name");
						String sSize = "";

						mediaItems.add(new ImageDetails(objImg.getString("video_image"),
								videoName, sSize,objImg));
					}

					renderPaging();

					renderList();

				} catch (Exception ex) {
					Utils.alertMsg(this, "", getString(R.string.error_fetching_data));
				}
			} else if (flag == 3) {

				Log.d("", "result imgAdd >> " + result);

				try {
					JSONObject objResult = new JSONObject(result);

					String rValue = objResult.getString("returnvalue");

					// Only a returnvalue of "true" reloads the list. Any other value, or a reply
					// that fails to parse, leaves the list unchanged.
					if (rValue.equals("true")) {
						// on success reload the list
						this.getTotalRecords();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (flag == 4) {
				// Any delete reply that is not an error object restarts the load from the count.
				this.getTotalRecords();
			}

		}

	}

}
