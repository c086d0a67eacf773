/*
 * Lists the account's stored images a page at a time, and lets the user upload one from the
 * gallery or camera or delete one. Each server request sets flag just before it starts, and
 * onTaskComplete branches on flag to read the reply: a count (1) leads to a page fetch (2), which
 * draws the paging bar and the list, while an upload (3) or a delete (4) refreshes by starting a
 * new count. A separate thread fetches plan info and hands the usage header to the main thread
 * through handler. When started with baseActivity "EmailCompose", choosing or uploading an image
 * returns its URL as the result and closes the screen instead of opening the detail view.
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
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.midara.email.classes.ScalingUtils;
import com.midara.email.classes.SwipeDetector;
import com.midara.email.classes.Utils;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ImageList_Activity extends Activity implements
		AsyncTaskCompleteListener {

	public static int count = 0;

	/**
	 * Rows asked for per page; set to 5 in onCreate and used by both the page request and the
	 * paging arithmetic.
	 */
	int pageSize;
	/**
	 * One-based page number sent as pageNumber; the Next and Prev handlers change it without
	 * bounds checks and rely on renderPaging hiding those buttons at the ends.
	 */
	int currentPage;
	/**
	 * Set from the plain-integer count reply and read by onTaskComplete and renderPaging.
	 */
	int totalRecords;
	int currentRows;

	Button _btnNext, _btnPrev, _btnPage;
	TextView _tvHeader;

	/**
	 * onTaskComplete reads this when a reply arrives, so it must still hold the code of the
	 * request that reply answers.
	 */
	int flag = 1; // 1 - imageGetCount 2 - imageGetList 3 - image upload from
					// device 4 -- image delete

	List<ImageDetails> mediaItems;
	/**
	 * Holds the last object of the plan-info reply and stays null until that thread parses it; the
	 * upload error branch reads image_size from it.
	 */
	JSONObject objClientData;

	SharedPreferences prefs;

	ListView _lvImageList;

	/**
	 * Raw JSON objects of the current page, in the same order as mediaItems, so one list position
	 * indexes both; DeleteImage reads the image id from here.
	 */
	ArrayList<JSONObject> imagesArray;

	/**
	 * Written by the plan-info thread and shown by handler; it stays empty if that reply fails to
	 * parse.
	 */
	String headerMsg = "";
	String baseActivity = "";
	/**
	 * 1 when the caller passed a baseActivity extra; the upload branch checks this before
	 * comparing baseActivity.
	 */
	int isBase = 0;

	/**
	 * The handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs there and may update _tvHeader, which the worker thread must not touch.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			_tvHeader.setText(headerMsg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.imagelist_activity);
		setTitle(getString(R.string.view_images));

		// Every request reads API_Token from these preferences, sending an empty string when none
		// is stored.
		prefs = getSharedPreferences("com.midara.email",
				Context.MODE_PRIVATE);

		_btnNext = (Button) findViewById(R.id.btnNextPage);
		_btnPrev = (Button) findViewById(R.id.btnPrevPage);
		_btnPage = (Button) findViewById(R.id.btnCurrentPage);
		_tvHeader = (TextView) findViewById(R.id.tvHeader);

		// Paging starts on page 1 with five rows, and the count is unknown until the first reply.
		currentPage = 1;
		totalRecords = 0;
		currentRows = 0;
		pageSize = 5;

		if (getIntent().hasExtra("baseActivity")) {
			isBase = 1;
			baseActivity = getIntent().getStringExtra("baseActivity");
			Log.d("", "base act - " + baseActivity);
		}
		// The count request starts the chain that loads page 1, while the plan info runs at the
		// same time on its own thread.
		getTotalRecords();
		getClientPlanInfo();

	}

	/**
	 * Posts the token to clientgetplaninfo on a new thread and builds the header from image_usage
	 * and image_size.
	 */
	public void getClientPlanInfo() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("token", prefs
						.getString("API_Token", "")));

				BMEAPI myapi = new BMEAPI();
				String retVal = myapi.postdata("clientgetplaninfo",
						nameValuePairs);

				// Wrapping the reply in brackets turns a single JSON object into a one-element
				// array, so the loop below handles both shapes.
				JSONTokener tokener = new JSONTokener("[" + retVal + "]");
				try {
					JSONArray finalResult = new JSONArray(tokener);
					JSONObject json_data = null;
					// Only the last element survives, both in objClientData and in json_data.
					for (int i = 0; i < finalResult.length(); i++) {
						json_data = finalResult.getJSONObject(i);
						objClientData = json_data;
					}

					headerMsg = getString(R.string.you_are_using) + " "
							+ json_data.getString("image_usage") + " "
							+ getString(R.string.of) + " "
							+ json_data.getString("image_size");

				} catch (Exception e) {
					// An empty reply leaves json_data null, and headerMsg as it was.
				}

				// Sent even when parsing failed, so the header then shows whatever headerMsg
				// already held.
				handler.sendEmptyMessage(0);

			}
		};

		Thread mythread = new Thread(runnable);
		mythread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_menu, menu);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnval = true;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			break;
		// The add action opens the source dialog, whose choices come back through
		// onActivityResult.
		case R.id.action_add:
			AddImage();
			break;
		default:
			returnval = super.onOptionsItemSelected(item);
			break;
		}
		return returnval;
	}

	/*
	 * Events
	 */
	public void Next_Click(View v) {
		// Refetching the count first lets onTaskComplete step back a page if the list has shrunk.
		currentPage++;
		getTotalRecords();
	}

	public void Prev_Click(View v) {
		currentPage--;
		getTotalRecords();
	}

	/**
	 * Reloads the current page without changing it.
	 */
	public void Page_Click(View v) {
		getTotalRecords();
	}

	/**
	 * Item 0 starts a gallery pick with request code 2 and item 1 starts a camera capture with
	 * 2002; onActivityResult branches on exactly these two codes.
	 */
	private void AddImage() {
		final String[] items = { getString(R.string.library),
				getString(R.string.camera) };

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				ImageList_Activity.this,
				android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ImageList_Activity.this);

		builder.setTitle(getString(R.string.select_source));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0: // gallery
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					startActivityForResult(
							Intent.createChooser(intent, "Complete action using"),
							2);
					dialog.cancel();
					break;
				case 1: // camera
					dialog.cancel();
					Intent cameraIntent = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

					startActivityForResult(cameraIntent, 2002);
					break;
				default:
					dialog.cancel();
					break;
				}

			}

		});

		final AlertDialog optionsDialog = builder.create();
		optionsDialog.show();

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("", "resultCode = " + resultCode + " requestCode = " + requestCode
				+ " result ok = " + RESULT_OK);
		// A cancelled pick or capture returns another result code and nothing is uploaded.
		if (resultCode == RESULT_OK) {
			Uri mImageCaptureUri;

			Bitmap bitmap = null;
			Bitmap unscaledBitmap = null;
			String base64 = "";
			ByteArrayOutputStream out;
			int i;
			String path;
			byte buffer[] = null;
			// Both branches scale the image to fit inside 600 by 600 before it is encoded.
			final int REQUIRED_SIZE = 600;

			if (requestCode == 2) {
				mImageCaptureUri = data.getData();
				// The content URI is resolved to a file path, falling back to the URI's own path
				// when Utils finds none.
				path = Utils.getRealPathFromURI(mImageCaptureUri,
						ImageList_Activity.this);
				Log.d("", "path >>" + path);

				if (path == null) {
					path = mImageCaptureUri.getPath();
				}
				if (path != null) {
					// The file is decoded near the target size, then scaled to fit; both bitmaps
					// are recycled once the JPEG has been encoded.
					unscaledBitmap = ScalingUtils
							.decodeResource_New(getResources(), path,
									REQUIRED_SIZE, REQUIRED_SIZE,
									ScalingUtils.ScalingLogic.FIT);
					bitmap = ScalingUtils.createScaledBitmap(unscaledBitmap,
							REQUIRED_SIZE, REQUIRED_SIZE,
							ScalingUtils.ScalingLogic.FIT);

				}

				out = new ByteArrayOutputStream();
				try {

					// JPEG at quality 100, then Base64 text for the form field.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// i is only logged: the pixel byte count, e.g. a 600 by 450 bitmap at 4
						// bytes per pixel gives 2400 row bytes times 450 = 1,080,000.
						i = bitmap.getByteCount();
					} else {
						Log.w("KESTREL", "ginger bread");
						i = bitmap.getRowBytes() * bitmap.getHeight();
					}
					Log.d("", "bytes = " + i);

					buffer = out.toByteArray();
					base64 = Base64.encodeToString(buffer, Base64.DEFAULT);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					// The retry starts from an empty stream.
					out.reset();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
					base64 = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
				}

				// Recycling comes after the Base64 string exists, so neither bitmap is read again.
				if (unscaledBitmap != null) {
					unscaledBitmap.recycle();
				}

				if (bitmap != null) {
					bitmap.recycle();
				}

				// Set before the upload starts so that its reply is read by the upload branch.
				flag = 3;
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("token", prefs
						.getString("API_Token", "")));
				// Gallery uploads always use this fixed file name; camera uploads use a different
				// fixed name.
				nameValuePairs.add(new BasicNameValuePair("imgData[image_name]",
						"ANDROID_IMAGE.jpg"));
				nameValuePairs.add(new BasicNameValuePair("imgData[image_data]",
						base64));

				APIAsync apiTask = new APIAsync(this, "Adding Image...");
				apiTask.execute("imageAdd", nameValuePairs);
			}
			if (requestCode == 2002) {
				Log.d("CameraDemo", "Pic saved");

				// With no output URI set, the capture intent returns a small bitmap in the "data"
				// extra, which is then scaled up or down to fit 600 by 600.
				Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
				bitmap = ScalingUtils.createScaledBitmap(thumbnail,
						REQUIRED_SIZE, REQUIRED_SIZE,
						ScalingUtils.ScalingLogic.FIT);

				out = new ByteArrayOutputStream();
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						i = bitmap.getByteCount();
					} else {
						i = bitmap.getRowBytes() * bitmap.getHeight();
					}
					Log.d("", "bytes = " + i);

					buffer = out.toByteArray();
					base64 = Base64.encodeToString(buffer, Base64.DEFAULT);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					out.reset();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
					base64 = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
				}

				if (thumbnail != null) {
					thumbnail.recycle();
				}

				if (bitmap != null) {
					bitmap.recycle();
				}

				flag = 3;
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("token", prefs
						.getString("API_Token", "")));
				nameValuePairs.add(new BasicNameValuePair("imgData[image_name]",
						"IPHONE_IMAGE.jpg"));
				nameValuePairs.add(new BasicNameValuePair("imgData[image_data]",
						base64));

				APIAsync apiTask = new APIAsync(this, "Adding Image...");
				apiTask.execute("imageAdd", nameValuePairs);
			}
		}

	}

	/**
	 * First step of every refresh, from page changes, uploads and deletes; when offline it only
	 * shows an alert and nothing further runs.
	 */
	private void getTotalRecords() {
		if (Utils.isNetworkAvailable(this)) {
			flag = 1;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token", prefs.getString(
					"API_Token", "")));

			APIAsync apiTask = new APIAsync(this, "Loading...");
			apiTask.execute("imageGetCount", nameValuePairs);
		} else {
			Utils.alertMsg(this, getString(R.string.no_internet),
					getString(R.string.no_internet_details));
		}
	}

	/**
	 * Requests the rows of currentPage; the reply is handled as flag 2.
	 */
	private void LoadData() {
		if (Utils.isNetworkAvailable(this)) {
			flag = 2;
			String pageNumber = String.valueOf(currentPage);
			String spageSize = String.valueOf(pageSize);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token", prefs.getString(
					"API_Token", "")));
			nameValuePairs.add(new BasicNameValuePair("pageNumber", pageNumber));
			nameValuePairs.add(new BasicNameValuePair("pageSize", spageSize));

			APIAsync apiTask = new APIAsync(this, "Loading...");
			apiTask.execute("imageGetList", nameValuePairs);
		} else {
			Utils.alertMsg(this, getString(R.string.no_internet),
					getString(R.string.no_internet_details));
		}
	}

	/**
	 * Example: 12 records at 5 per page gives 12 / 5 = 2, and 12 > 10 makes it 3 pages; on page 3
	 * the range is 11 to 15, capped to 12, showing "11 - 12 of 12" with Prev visible and Next
	 * hidden.
	 */
	private void renderPaging() {
		LinearLayout _llPaging = (LinearLayout) findViewById(R.id.llPaging);
		// With no images the bar is hidden and a message explains the list is empty.
		if (totalRecords == 0) {
			_llPaging.setVisibility(View.GONE);
			Utils.alertMsg(this, "", getString(R.string.no_images_msg));
		} else {
			// Five or fewer records fit on one page, so no paging is needed.
			if (totalRecords <= pageSize) {
				_llPaging.setVisibility(View.GONE);
			} else {
				_llPaging.setVisibility(View.VISIBLE);

				// Find total pages
				int totalpages = totalRecords / pageSize;
				if (totalRecords > (pageSize * totalpages)) {
					totalpages++;
				}

				// Find start record and end record
				int startrecord = ((currentPage - 1) * pageSize) + 1;
				int endrecord = (startrecord + pageSize) - 1;

				if (endrecord > totalRecords) {
					endrecord = totalRecords;
				}

				_btnPage.setText(String.format("%d - %d "+getString(R.string.of)+" %d",
						startrecord, endrecord, totalRecords));

				if (currentPage > 1) {
					_btnPrev.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the button's space in the bar.
					_btnPrev.setVisibility(View.INVISIBLE);
				}

				if (currentPage < totalpages) {
					_btnNext.setVisibility(View.VISIBLE);
				} else {
					_btnNext.setVisibility(View.INVISIBLE);
				}
			}

		}
	}

	/**
	 * Asks for confirmation, then sends imageDelete with the id at pos; its reply, as flag 4,
	 * starts a fresh count.
	 */
	private void DeleteImage(int pos) {
		Log.d("", "Delete Clicked at " + pos);

		int position = pos;

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		// Only the two buttons close this dialog; back and outside touches do not.
		ad.setCancelable(false);
		ad.setTitle(getResources().getString(R.string.confirm_delete));
		ad.setMessage(getResources().getString(R.string.are_you_sure_image_list));

		ad.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				try {
					String imageID = imagesArray.get(position).getString("id");

					flag = 4;

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("token", prefs
							.getString("API_Token", "")));
					nameValuePairs.add(new BasicNameValuePair("imageID",
							imageID));

					APIAsync apiTask = new APIAsync(ImageList_Activity.this,
							"Loading..");
					apiTask.execute("imageDelete", nameValuePairs);
				} catch (Exception e) {
					e.printStackTrace();
				}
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

	/**
	 * A new adapter is built over mediaItems on every page load.
	 */
	private void renderList() {
		_lvImageList = (ListView) findViewById(R.id.lvImageList);
		_lvImageList.setAdapter(new MediaItemAdapter(ImageList_Activity.this,
				R.layout.list_image_subtitle_item, mediaItems));

	}

	@Override
	public void onTaskComplete(String result) {
		// Errors are spotted by the substring "error in the raw reply. If plan info has not
		// arrived, objClientData is null or image_size is not an integer. The exception then
		// shows the general upload error.
		if (result.contains("\"error")) {

			try {
				JSONObject objError = new JSONObject(result);

				// Example for the limit message: image_size "10" gives 10 * 50 / 10 = 50, so the
				// text reads "Maximum limit reached (50 images / 10)".
				if (flag == 3) {
					if (objError.getString("error").equals("-2")) {
						int imgcnt = (Integer.parseInt(objClientData
								.getString("image_size")) * 50) / 10;

						String errmsg = String
								.format("Error encountered. Maximum limit reached (%d images / %s)",
										imgcnt,
										objClientData.getString("image_size"));
						Utils.alertMsg(this, getString(R.string.error), errmsg);
					} else {
						Utils.alertMsg(this, getString(R.string.error), getString(R.string.image_err_msg));
					}
				} else {
					// For requests other than an upload, the server's error text is shown as it
					// is.
					Utils.alertMsg(this, getString(R.string.error), objError.getString("error"));
				}

			} catch (Exception e) {
				Utils.alertMsg(this, getString(R.string.error), getString(R.string.image_err_msg));
			}
		} else {
			if (flag == 1) {
				// The count reply is plain integer text. Each page load starts with a count, then
				// LoadData. A page left empty by a delete gives way to the one before it.
				totalRecords = Integer.parseInt(result);
				// Example: page 2 holds the sixth of 6 records; after that one is deleted the
				// count is 5 and (2 - 1) * 5 = 5 >= 5, so page 1 is loaded instead.
				if (currentPage > 1 && (currentPage - 1) * pageSize >= totalRecords)
					currentPage--;
				LoadData();
			} else if (flag == 2) {
				imagesArray = new ArrayList<JSONObject>();
				try {
					// A single object reply is wrapped so that parse_json always receives an
					// array.
					if (!result.startsWith("[")) {
						result = "[" + result + "]";
					}
					imagesArray = Utils.parse_json(result);
					mediaItems = new ArrayList<ImageDetails>();
					for (int i = 0; i < imagesArray.size(); i++) {
						JSONObject objImg = imagesArray.get(i);
						String str = objImg.getString("width") + "x"
								+ objImg.getString("height");

						// Size arrives in bytes: 204800 bytes gives 200 KB, shown as "200KB",
						// while 1,572,864 bytes gives 1536 KB, which reaches 1024 and becomes
						// "1.50MB".
						float iSize = (Float.valueOf(objImg.getString("size")) / 1024f); // in KB
						boolean flagMB = false;

						if (iSize < 1024) {
							flagMB = false;
						} else {
							flagMB = true;
						}

						String sSize = "";
						if (!flagMB) {
							sSize = String.format("%.0fKB", iSize);
						} else {
							iSize = iSize / 1024f;
							sSize = String.format("%.2fMB", iSize);
						}

						Log.e("", "w x h" + str + " size " + sSize);
						mediaItems.add(new ImageDetails(objImg
								.getString("url"), str, sSize, objImg));
					}
					Log.d("",
							"medi items count = "
									+ String.valueOf(mediaItems.size()));
					// Any parse failure above skips both calls, leaving the previous list and
					// paging on screen.
					renderPaging();
					renderList();

				} catch (Exception e) {
					Log.i("kestrel", "task complete exception caught = "
							+ e.toString());
				}
			} else if (flag == 3) {
				// result of upload media
				Log.d("", "result imgAdd >> " + result);
				try {
					JSONObject objJson = new JSONObject(result);
					// A successful upload either returns the new imageURL to the compose screen or
					// refreshes the list; any other returnvalue only shows a toast.
					if (objJson.getString("returnvalue").equals("true")) {
						if (isBase == 1) {
							if (baseActivity.equals("EmailCompose")) {
								
								Intent intent = new Intent();
								intent.putExtra("imageURL",  objJson.getString("imageURL")); 
								setResult(RESULT_OK, intent);
								finish();
								
								
							} else {
								getTotalRecords();
							}
						} else {
							getTotalRecords();
						}
					} else {
						Utils.toastMessage(this, getString(R.string.image_err_msg));
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (flag == 4) {
				// A delete reply, whatever its content, refreshes through a new count so an
				// emptied page can step back.
				getTotalRecords();
			}
		}
	}

	/**
	 * Builds each row itself and wires its gestures: a swipe followed by a click toggles the row's
	 * delete panel, while a plain click returns or opens the image.
	 */
	public class MediaItemAdapter extends ArrayAdapter<ImageDetails> {
		private static final String TAG = "MediaItemAdapter";

		private int resourceId = 0;
		private ImageThreadLoader imageLoader = new ImageThreadLoader();
		private LayoutInflater inflater;

		private Context context;

		public MediaItemAdapter(Context context, int resourceId,
				List<ImageDetails> mediaItems) {
			// Passes 0 as the layout because getView inflates resourceId on its own.
			super(context, 0, mediaItems);

			this.resourceId = resourceId;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final int pos;
			pos =position;
			
			// convertView is not reused, so each call builds a fresh row and any open delete panel
			// is closed again when the row is rebuilt.
			View view = inflater.inflate(resourceId, parent, false); 
			
			final SwipeDetector swipeDetector = new SwipeDetector();
			view.setOnTouchListener(swipeDetector); 
			
			view.setOnClickListener(new View.OnClickListener() {					 
				
				@Override
			    public void onClick(View v) {
					 
					Log.d("", "onItemClick");
					Log.d("", "Swipe Detected == "+swipeDetector.swipeDetected());
					  // The swipe detector records the gesture on touch, and the click that
					  // follows reads it here to choose between the delete panel and opening the
					  // image.
					  if(swipeDetector.swipeDetected()){
			                
			                 Log.d("", "Swipe Detected at "+pos);
			                 
			                LinearLayout _llDel = (LinearLayout)v.findViewById(R.id.llDelete);
			                final Button delete = (Button)v.findViewById(R.id.btnDelete);
			                
							// The delete button is wired only after a swipe, and it confirms
							// through DeleteImage for this row's position.
							delete.setOnClickListener(new View.OnClickListener() {
								
								 													@Override
													public void onClick(View v) {
														DeleteImage(pos);
													}
												});
							
							if(_llDel!=null){
								Log.d("", "not null");
								if(_llDel.getVisibility()==View.GONE){
									_llDel.setVisibility(View.VISIBLE);
									Log.d("", "set visible");
								}else{
									_llDel.setVisibility(View.GONE);
									Log.d("", "set gone");
								}									
							}									 
			            }
					else{					
						Log.d("", "lvImageLIst item clicked");
						
						ImageDetails item;
						
						try {
							item = mediaItems.get(pos);
							Log.v("", "pos = "+pos+" image url = "+item.getImageUrl()+" base act = "+baseActivity);
						
						// For the compose screen the chosen URL is the result; otherwise the
						// detail screen gets it under IMG_URL, the key ImageDetail_Activity reads.
						if (baseActivity.equals("EmailCompose")) { 
							
							Log.v("", "image url = "+item.getImageUrl());
							Intent intent = new Intent();
							intent.putExtra("imageURL",  item.getImageUrl());
							setResult(RESULT_OK, intent);
							finish();
							
							
						} else {
							Intent intentImgDetail = new Intent(
									ImageList_Activity.this,
									ImageDetail_Activity.class);
							intentImgDetail.putExtra("IMG_URL", item.getImageUrl());
							startActivity(intentImgDetail);
						}
						} catch (Exception e) {
							Log.e("", "error");
							e.printStackTrace();
						}
						
					}
			      }
			 });

			final TextView textTitle;
			final TextView textDetail;
			final ImageView image;

			try {
				textTitle = (TextView) view.findViewById(R.id.tvLabel);
				textDetail = (TextView) view.findViewById(R.id.tvDetails);
				image = (ImageView) view.findViewById(R.id.imgPreview);
			} catch (ClassCastException e) {
				Log.e(TAG,
						"Your layout must provide an image and a text view with ID's icon and text.",
						e);
				// Rethrown after logging, so a layout with wrongly typed views stops here.
				throw e;
			}

			ImageDetails item = getItem(position);
			Bitmap cachedImage = null;
			try {
				// A non-null return is shown at once below; otherwise the listener sets the bitmap
				// when it arrives and notifyDataSetChanged redraws the list.
				cachedImage = imageLoader.loadImage(item.getImageUrl(),
						new ImageThreadLoader.ImageLoadedListener() {
							public void imageLoaded(Bitmap imageBitmap) {
								image.setImageBitmap(imageBitmap);
								notifyDataSetChanged();
							}
						});
			} catch (MalformedURLException e) {
				Log.e(TAG, "Bad remote image URL: " + item.getImageUrl(), e);
			}
			textTitle.setText(item.getText());
			textDetail.setText(item.getDetail());
			if (cachedImage != null) {
				try {
					image.setImageBitmap(cachedImage);
				} catch (Exception e) {
					Log.e("kestrel", "exception caught = " + e.toString());
				}
			}
			return view;
		}
	}
}
