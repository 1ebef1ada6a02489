/*
 * Fetches the fragment's media imageUrl with a GET request, sending the fragment's cookie for that
 * URL if there is one, and decodes the body into a bitmap. Any exception is logged to Crashlytics
 * and leaves the image unset.
 */
package com.weltalia.tapestrymobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.crashlytics.android.Crashlytics;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class ImageDownloadTask implements Runnable {
	final GalleryImageFragment fragment;
	
	ImageDownloadTask(GalleryImageFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		try {
			URL url = new URL(fragment.media.imageUrl);
			String cookie = fragment.getCookie(url.toString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			if (cookie != null)
				connection.setRequestProperty("Cookie", cookie);
			
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("GET");
			connection.connect();
			
			// A status other than 200, or a body that cannot be decoded, leaves the view
			// unchanged.
			if (connection.getResponseCode() == 200) {
				InputStream input = connection.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(input);
				
				if (bitmap != null) {
					// The fragment may have been detached during the download; without an activity
					// there is no UI thread to post the result to.
					if (fragment.getActivity() != null) {
						fragment.getActivity().runOnUiThread(new ImageDisplayTask(this, bitmap));					
					}
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}
}
