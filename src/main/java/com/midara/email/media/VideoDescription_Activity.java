package com.midara.email.media;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.APIAsyncMedia;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

// VideoDescription_Activity is used to save the Video to Benchmark account
public class VideoDescription_Activity extends Activity implements
		AsyncTaskCompleteListener {

	EditText _tvTitle, _tvDescription;
	String videoPath = "";
	/**
	 * Tells onTaskComplete which request it is answering: 0 means none sent, 1 the upload and 2
	 * the video details lookup.
	 */
	int flag = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.videodescription_activity);

		setTitle(getString(R.string.video_details));

		_tvTitle = (EditText) findViewById(R.id.etTitle);
		_tvDescription = (EditText) findViewById(R.id.etDescription);

		// The starting intent must carry extras with "videoPath", or onCreate cannot read the
		// path.
		videoPath = getIntent().getExtras().getString("videoPath");
		Log.v("", "video path >> " + videoPath);

	}

	public void saveVideo() {

		try {
			float fileSizeInMB = 0.0f;
			boolean videoAvailable = true;
			try {
				// check whether the file is available or not
				System.out.println("file = >>>> <<<<<" + videoPath);
				// Opening a stream checks only that the file exists and is readable; a missing
				// file throws and leads to the "Video path not found" alert.
				new FileInputStream(videoPath).close();

				File aFile = new File(videoPath);

				// get the video size
				float fileSizeInBytes = aFile.length();
				// For example, 5242880 bytes / 1024 = 5120 KB, and / 1024 again = 5.0 MB.
				float fileSizeInKB = fileSizeInBytes / 1024;
				fileSizeInMB = fileSizeInKB / 1024;
				Log.v("", "file size bytes >> " + fileSizeInBytes
						+ " file size kb >> " + fileSizeInKB
						+ " file size in mb >> " + fileSizeInMB);

			} catch (FileNotFoundException e) {
				videoAvailable = false;
				e.printStackTrace();
			}

			if (videoAvailable == true) {
				// This always shows two decimals, so 5.0 becomes "5.00" and 0.4567 becomes "0.46".
				DecimalFormat df = new DecimalFormat("0.00");
				df.setMaximumFractionDigits(2);
				
				String videoSize = String
						.format("Saving Video... Video Size: %s MB. Please allow a few moments.",
								df.format(fileSizeInMB));
				
				Log.v("", "video size >> " + videoSize);

				SharedPreferences prefs = getSharedPreferences(
						"com.midara.email", MODE_PRIVATE);

				// Set before the request starts, so that its response is handled as the upload
				// result.
				flag = 1;
				
				// upload the video file, video title and description
				// to the Benchmark server
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);
				nameValuePairs.add(new BasicNameValuePair("token", prefs
						.getString("API_Token", "")));
				nameValuePairs.add(new BasicNameValuePair("title", _tvTitle
						.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("description",
						_tvDescription.getText().toString()));

				nameValuePairs.add(new BasicNameValuePair("category",
						"People"));

				nameValuePairs.add(new BasicNameValuePair("videodata",
						videoPath));
				new APIAsyncMedia(this, videoSize).execute("videoAddYouTube",
						nameValuePairs);
			} else

				Utils.alertMsg(this, getString(R.string.error),
						"Video path not found");

		} catch (Exception ex) {
			Utils.alertMsg(this, getString(R.string.error),
					"Error occurred while saving video. Please try again later.");

		}

	}
	
	// check that title and description are filled in
	private boolean Validate() {
		// Only the first empty field is focused and reported. Text is trimmed, so whitespace alone
		// counts as empty.
		boolean isValid = true;
		if (_tvTitle.getText().toString().trim().length() == 0) {
			isValid = false;
			_tvTitle.setFocusableInTouchMode(true);
			_tvTitle.requestFocus();
			Utils.alertMsg(this, "", getString(R.string.enter_title));
		} else if (_tvDescription.getText().toString().trim().length() == 0) {
			isValid = false;
			_tvDescription.setFocusableInTouchMode(true);
			_tvDescription.requestFocus();
			Utils.alertMsg(this, "", getString(R.string.enter_description));
		}

		return isValid;

	}
	
	// save the video to Benchmark account
	public void Save_Click(View v) {

		if (Validate()) {
			saveVideo();
		}
	}

	// Done after uploading the video, title and description or after
	// fetching the video details from our server
	@Override
	public void onTaskComplete(String result) {

		Log.d("DEBUG", "video api response --------> " + result);

		// After an upload, an empty response or one containing "-1" anywhere counts as failure.
		// Otherwise, the response with its quotes removed is the video ID.
		if (flag == 1) {
			
			// check whether the API returns error or not
			if (!result.contains("-1") && result.length() != 0) {
				
				// Get the Video ID
				String videoID = result.replace("\"", "");

				// request the Video Details (like Thumbnail Image, videoID)
				if (getIntent().hasExtra("baseActivity")) {
					// Video details are fetched only when the caller passed "baseActivity".
					// Otherwise the activity finishes right after the upload with an empty result.
					SharedPreferences prefs = getSharedPreferences(
							"com.midara.email", MODE_PRIVATE);

					// Set before the details request so that its response takes the second branch.
					flag = 2;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							1);
					nameValuePairs.add(new BasicNameValuePair("token", prefs
							.getString("API_Token", "")));
					nameValuePairs.add(new BasicNameValuePair("videoID", videoID));

					new APIAsync(this, "Loading...").execute("videoGet",
							nameValuePairs);

				} else {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}

			} else {

				// A failure still returns RESULT_OK, so the caller must check for the "error"
				// extra.
				Intent intent = new Intent();
				intent.putExtra("error", getString(R.string.video_add_err_msg));
				setResult(RESULT_OK, intent);
				finish();
			}
		} else if (flag == 2) { // video details received
			// If the response contains "error" no result is set and the activity stays open; one
			// that fails to parse or lacks a field shows an error too.
			try {

				// if API response doesn't contain error, parse the API
				// response(video details) and pass it to calling Activity
				if (!result.contains("error")) {
					JSONObject objVideo = new JSONObject(result);
					Intent intent = new Intent();

					if(getIntent().hasExtra("baseActivity"))
						intent.putExtra("baseActivity", "EmailCompose");
					
					// Returned as "imageURL" and "videoID", taken from the JSON fields
					// "video_image" and "id".
					intent.putExtra("imageURL",
							objVideo.getString("video_image"));
					
					intent.putExtra("videoID", objVideo.getString("id"));
					
					setResult(RESULT_OK, intent);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.alertMsg(this, "", getString(R.string.error_fetching_data));
			}
		}

	}
	
}
