package com.midara.email.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by every screen: dialogs and toasts, the network check, JSON list parsing, date
 * formatting and the file path behind a picked media Uri.
 */
public class Utils {

	/**
	 * Shows a dialog with the given title and message and a single OK button.
	 */
	public static void alertMsg(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	/**
	 * Shows a short toast. Callers on a worker thread get it posted to the main thread.
	 */
	public static void toastMessage(final Context context, final String text) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			show.run();
		else
			new Handler(Looper.getMainLooper()).post(show);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The objects of a JSON array, in order. Text that is not an array gives an empty list.
	 */
	public static ArrayList<JSONObject> parse_json(String json) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				if (obj != null)
					list.add(obj);
			}
		} catch (JSONException e) {
		}
		return list;
	}

	/**
	 * Reads value with the given pattern and writes it as "dd MMM yyyy hh:mm a", e.g. "05 Mar,
	 * 2014 02:30 PM" read with "dd MMM, yyyy hh:mm a" gives "05 Mar 2014 02:30 PM". A value that
	 * does not match the pattern comes back unchanged.
	 */
	public static String formatDate(String value, String pattern) {
		try {
			SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
			SimpleDateFormat out = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);
			return out.format(in.parse(value));
		} catch (ParseException e) {
			return value;
		}
	}

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * The screen's width and height in pixels.
	 */
	public static Point getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	public static String getRealPathFromURI(Uri uri, Activity activity) {
		return getPath(uri, activity, MediaStore.Images.Media.DATA);
	}

	public static String getRealVideoPathFromURI(Uri uri, Activity activity) {
		return getPath(uri, activity, MediaStore.Video.Media.DATA);
	}

	/**
	 * The file path the media provider holds for uri, or null when it has none.
	 */
	private static String getPath(Uri uri, Activity activity, String column) {
		Cursor cursor = activity.getContentResolver().query(uri, new String[] { column }, null, null, null);
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
		} finally {
			cursor.close();
		}
	}
}
