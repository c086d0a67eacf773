/*
 * Shows a media page whose two buttons open either the image list or the video list screen. The
 * layout is inflated in onCreateView, and the buttons are looked up and wired in
 * onActivityCreated, after the fragment's view has been added to the activity.
 */
package com.midara.email.media;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midara.email.R;

// show the Media Gallery page
public class Media_Fragment extends Fragment {

	Button _btnImageGallery, _btnVideoGallery;

	public Media_Fragment() {

	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no parent container, the fragment creates no view.
		if (container == null) {
			return null;
		}

		// The cast requires the layout's root to be a LinearLayout; false lets the fragment
		// manager attach the view itself.
		LinearLayout mediaPage = (LinearLayout) inflater.inflate(
				R.layout.mediagallery_fragment, container, false);

		return mediaPage;

	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The search runs through the whole activity hierarchy, not only this fragment's view.
		_btnImageGallery = (Button) getActivity().findViewById(
				R.id.btnImageGallery);

		_btnImageGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// launch the Images page
				Intent intentImagelist = new Intent(getActivity(),
						ImageList_Activity.class);
				getActivity().startActivity(intentImagelist);

			}

		});

		_btnVideoGallery = (Button) getActivity().findViewById(
				R.id.btnVideoGallery);

		_btnVideoGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// launch the Videos page
				Intent intentVideolist = new Intent(getActivity(),
						VideoList_Activity.class);
				getActivity().startActivity(intentVideolist);

			}

		});

	}

}
