package com.midara.email.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads images off the main thread and keeps the ones it has fetched.
 */
public class ImageThreadLoader {

	public interface ImageLoadedListener {
		public void imageLoaded(Bitmap imageBitmap);
	}

	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Returns the bitmap already held for url. Otherwise it returns null, downloads the image and
	 * hands it to the listener on the main thread.
	 */
	public Bitmap loadImage(final String url, final ImageLoadedListener listener) throws MalformedURLException {
		synchronized (cache) {
			if (cache.containsKey(url))
				return cache.get(url);
		}
		final URL imageUrl = new URL(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = imageUrl.openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap == null)
						return;
					synchronized (cache) {
						cache.put(url, bitmap);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.imageLoaded(bitmap);
						}
					});
				} catch (Exception e) {
					Log.e("ImageThreadLoader", "could not load " + url, e);
				}
			}
		}).start();
		return null;
	}
}
