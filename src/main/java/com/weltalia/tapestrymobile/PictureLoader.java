/*
 * Fetches the viewer's picture over HTTP on a background thread, sending the viewer's cookie when
 * it has one. It decodes the body into a bitmap and posts a BitmapViewAdder to the UI thread to
 * show it.
 */
package com.weltalia.tapestrymobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.crashlytics.android.Crashlytics;

import java.net.HttpURLConnection;
import java.net.URL;

class PictureLoader implements Runnable {
	final ViewPicture viewer;

	PictureLoader(ViewPicture viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		try {
			URL imgUrl = new URL(viewer.mediaItem.url);
			String cookieHeader = viewer.cookieFor(imgUrl.toString());
		    HttpURLConnection urlConnection = (HttpURLConnection)imgUrl.openConnection();
		    if (cookieHeader != null) {
		    	urlConnection.setRequestProperty("Cookie", cookieHeader);
			}
		    urlConnection.setInstanceFollowRedirects(true);
		    urlConnection.setRequestMethod("GET");
	    	urlConnection.connect();
	    	int statusCode = urlConnection.getResponseCode();
	    	// Only a 200 response is decoded; any other status, or a body that BitmapFactory
	    	// cannot decode, leaves the viewer without an image.
	    	if (statusCode == 200) {
			    Bitmap bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());
				if (bitmap != null) {
					viewer.runOnUiThread(new BitmapViewAdder(this, bitmap));
				}
	    	}
		} catch (Exception e) {
			Crashlytics.logException(e);
			// Failures are only logged
		}
	}
}
