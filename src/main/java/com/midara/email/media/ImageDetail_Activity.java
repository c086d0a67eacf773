package com.midara.email.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.midara.email.R;
import com.midara.email.classes.ImageThreadLoader;

import java.io.IOException;

/**
 * Shows a single image, fetched from the URL passed in the "IMG_URL" extra.
 */
public class ImageDetail_Activity extends Activity {
	ImageView _imgPreview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagedetail_activity);

		setTitle(getString(R.string.images));
		_imgPreview = (ImageView) findViewById(R.id.imgPreview);

		setImagePreview();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The action bar only exists from API 11, so older devices get no Up button.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean val = true;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			break;

		default:
			val = super.onOptionsItemSelected(item);
			break;
		}
		return val;
	}

	/**
	 * The image is downloaded on a worker thread and shown when it arrives. A failure is only
	 * logged, and the view keeps whatever the layout gave it.
	 */
	private void setImagePreview() {
		try {
			String imgUrl = getIntent().getStringExtra("IMG_URL");
			new ImageThreadLoader().loadImage(imgUrl, new ImageThreadLoader.ImageLoadedListener() {
				public void imageLoaded(Bitmap bmp) {
					_imgPreview.setImageBitmap(bmp);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
