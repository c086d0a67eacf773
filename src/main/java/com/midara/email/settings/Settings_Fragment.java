/*
 * Shows the account settings screen. It reads the stored login and API token from the shared
 * preferences file and requests plan information through an asynchronous API call. When the result
 * comes back to onTaskComplete, it fills in the plan name, a usage bar and a usage text. Table
 * rows and a button start other settings activities, and the feedback row opens an email chooser.
 * The options menu either closes the activity, or clears the preferences after a confirmation and
 * then closes it; prefs is set in onActivityCreated, so that must run before LoadData, logout or
 * onTaskComplete use it.
 */
package com.midara.email.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.midara.email.R;
import com.midara.email.classes.APIAsyncFragment;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.FragmentCallback;
import com.midara.email.classes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Settings_Fragment extends Fragment implements FragmentCallback {

	/**
	 * Rows of the settings table; onActivityCreated binds each one to one of the listener fields
	 * at the end of the class.
	 */
	TableRow _trAddressInfo, _trPersonalInfo, _trVerifyEmail, _trYoutubeSettings,
	_trAbout,_trUseApp, _trFeedBack,_trLegal;
	TextView _tvUsername, _tvPlanName, _tvUsageDetails;
	ProgressBar _pbEmailUsage;
	/**
	 * Opened on the same file name as the address and contact screens use, so the login and API
	 * token stored there are shared with them.
	 */
	SharedPreferences prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// With no parent container the fragment gets no view, so nothing is inflated.
		if (container == null) {
			return null;
		}
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		return inflater.inflate(R.layout.settings_layout,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		// Without this call onCreateOptionsMenu is never invoked, and the settings menu with
		// logout would not appear.
		setHasOptionsMenu(true);
		prefs = getActivity().getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);

		// Views are found through the activity rather than the fragment's own view; this works
		// because the inflated layout is already part of the activity's hierarchy by now. The
		// button and the About row open the same screen.
		Button button = (Button) getActivity().findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getActivity().getApplicationContext(), About_Activity.class);
				getActivity().startActivity(i);
			}
		});

		_trAddressInfo = (TableRow)getActivity().findViewById(R.id.trAddressInfo);
		_trAddressInfo.setOnClickListener(trAddressInfoClickListener);

		_trPersonalInfo = (TableRow)getActivity().findViewById(R.id.trPersonalInfo);
		_trPersonalInfo.setOnClickListener(trPersonalInfoClickListener);

		_trVerifyEmail = (TableRow)getActivity().findViewById(R.id.trVerifyEmail);
		_trVerifyEmail.setOnClickListener(trVerifyEmailClickListener);

		_trYoutubeSettings = (TableRow)getActivity().findViewById(R.id.trYoutubeSettings);
		_trYoutubeSettings.setOnClickListener(trYoutubeSettingsClickListener);

		_trAbout = (TableRow)getActivity().findViewById(R.id.trAbout);
		_trAbout.setOnClickListener(trAboutClickListener);

		_trUseApp = (TableRow)getActivity().findViewById(R.id.trUseApp);
		_trUseApp.setOnClickListener(trUseAppClickListener);

		_trFeedBack = (TableRow)getActivity().findViewById(R.id.trFeedBack);
		_trFeedBack.setOnClickListener(trFeedBackClickListener);

		_trLegal = (TableRow)getActivity().findViewById(R.id.trLegal);
		_trLegal.setOnClickListener(trLegalClickListener);


		_tvUsername = (TextView)getActivity().findViewById(R.id.tvUsername);
		_tvPlanName = (TextView)getActivity().findViewById(R.id.tvPlanName);
		_tvUsageDetails = (TextView)getActivity().findViewById(R.id.tvUsageDetails);
		_pbEmailUsage = (ProgressBar)getActivity().findViewById(R.id.pbEmailUsage);

		// The account line is the label, a colon and the stored login, or only the label and colon
		// when no login is stored.
		_tvUsername.setText(getString(R.string.account) + ":" + prefs.getString("login", ""));

		// Plan data is requested only when a network is available; otherwise an alert is shown and
		// the usage views keep their layout defaults.
		if(Utils.isNetworkAvailable(getActivity()))
			LoadData();
		else
			Utils.alertMsg(getActivity(), getString(R.string.no_internet), getString(R.string.no_internet_details));


	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getActivity().getMenuInflater().inflate(R.menu.settings_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items report true; any other id returns the superclass result.
		boolean retVal = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation stores "pressed" in the helper before closing, while a confirmed
				// logout stores an empty string, so the two exits leave different values.
				EmailApp.helper.setMainBack("pressed");
				getActivity().finish();
				break;
			case R.id.action_logout:
				logout();
				break;

			default:
				retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	private void logout() {

		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		// The dialog cannot be dismissed with back or an outside touch, so one of its two buttons
		// must be chosen.
		ad.setCancelable(false);
		ad.setTitle(getResources().getString(R.string.confirm_logout));
		ad.setMessage(getResources().getString(R.string.confirm_logout_msg));
		ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// Clearing removes every key in the preferences file, including the login and API
				// token; commit writes synchronously before the activity finishes.
				prefs.edit().clear().commit();
				EmailApp.helper.setMainBack("");
				getActivity().finish();
			}
		});
		ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				dialog.cancel();
			}
		});

		ad.show();
	}

	private void LoadData() {
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		// A missing token is sent as an empty string.
		nameValuePair.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
		// Passing this fragment as the callback makes the API task hand its response text to
		// onTaskComplete.
		APIAsyncFragment api = new APIAsyncFragment(getActivity(), "Loading...", this);
		api.execute("clientgetplaninfo", nameValuePair);
	}

	@Override
	public void onTaskComplete(String result) {

		try {

			// A response is treated as a failure if it contains a quote followed by error, such as
			// an error key, or if it is empty; no parsing is tried for either case.
			if(result.contains("\"error") || result.length()==0)
			{
				Utils.alertMsg(getActivity(), "", "Error occured while fetching data. Please try again later.");
				return;
			}

			Log.d("DEBUG", "plan info result >> "+result);

			JSONObject objInfo = new JSONObject(result);

			_tvPlanName.setText(objInfo.getString("plan_name"));

			// Both values are parsed as float and widened to double; a non-numeric value throws
			// into the catch below after the plan name has already been set.
			double esize = Float.parseFloat(objInfo.getString("email_size"));
			double eusage = Float.parseFloat(objInfo.getString("email_usage"));

			// The bar value is a truncated percentage. For example, usage 250 of size 1000 gives
			// 25. Usage beyond the size fills the bar.
			int prog;
			// With a size of 0, any positive usage takes the full-bar branch, while a usage of 0
			// gives 0/0, which is NaN and casts to 0.
			if(eusage>esize)
				prog = 100;
			else
				prog = (int) ((eusage/esize)*100);

			_pbEmailUsage.setProgress(prog);

			String stats;

			// Plan id 201 is shown as a count of contacts and every other plan uses the emails_of
			// string. Both texts use the raw JSON strings, not the parsed numbers, so usage "250"
			// of size "1000" shows as 250 and 1000 exactly as sent.
			if(objInfo.getString("plan_id").equals("201"))
				stats = String.format("%s contacts of %s", objInfo.getString("email_usage"), objInfo.getString("email_size"));
			else
				stats = String.format("%s "+getString(R.string.emails_of)+"%s", objInfo.getString("email_usage"), objInfo.getString("email_size"));

			_tvUsageDetails.setText(stats);
		}
		catch (Exception e) {
			// Any parse or JSON failure is only printed; views updated before the failure keep
			// their new values.
			e.printStackTrace();
		}
	}

	/**
	 * Each row listener starts one settings activity, using the host activity as both the context
	 * and the starter.
	 */
	View.OnClickListener trAddressInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intentAdressInfo = new Intent(getActivity(), UpdateAdress_Activity.class);
			getActivity().startActivity(intentAdressInfo);
		}
	};

	View.OnClickListener trPersonalInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intentPersonalInfo = new Intent(getActivity(), UpdateInfo_Activity.class);
			getActivity().startActivity(intentPersonalInfo);
		}
	};

	View.OnClickListener trVerifyEmailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intentVerifyEmail = new Intent(getActivity(), VerifyEmail_Activity.class);
			getActivity().startActivity(intentVerifyEmail);
		}
	};
	View.OnClickListener trYoutubeSettingsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intentYTInfo = new Intent(getActivity(), YoutubeInfo_Activity.class);
			getActivity().startActivity(intentYTInfo);
		}
	};

	View.OnClickListener trAboutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intentAbout = new Intent(getActivity(), About_Activity.class);
			getActivity().startActivity(intentAbout);
		}
	};

	View.OnClickListener trUseAppClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intentUseApp = new Intent(getActivity(), UseApp_Activity.class);
			getActivity().startActivity(intentUseApp);
		}
	};


	View.OnClickListener trFeedBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String subject = "Android Support";
			String to = "support@mail.example";

			Intent shareIntent;
			// Up to Gingerbread, a plain send intent with the address and subject goes through a
			// chooser. Later versions use a send-to intent with a mailto URI, which limits the
			// choice to apps that handle that scheme.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

				getActivity().startActivity(Intent.createChooser(shareIntent, "Choose an Email Client"));
			}
			else {
				shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

				getActivity().startActivity(Intent.createChooser(shareIntent, "Choose an Email Client"));
			}
		}
	};
	View.OnClickListener trLegalClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intentLegal = new Intent(getActivity(), Legal_Activty.class);
			getActivity().startActivity(intentLegal);

		}
	};

}
