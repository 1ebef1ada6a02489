package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.weltalia.tapestrymobile.BitmapLoader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the image view that loads its picture off the UI thread: a local path through
 * BitmapLoader, an http(s) URL by download. The loading image shows meanwhile, the fallback on
 * failure, and a video shows the video item resource.
 */
public class SmartImageView extends ImageView {
	private int videoItemResource = 0;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoItemResource(int resource) {
		videoItemResource = resource;
	}

	/**
	 * Loads url at about width x height; extra is the item's thumbnail URL for a video, or "".
	 */
	public void setImageUrl(final String url, final int fallbackRes, int loadingRes, final int width, final int height, String extra) {
		if (url == null || url.isEmpty()) {
			setImageResource(fallbackRes);
			return;
		}
		if (videoItemResource != 0 && url.toLowerCase().matches(".*\\.(3gp|avi|mp4|mkv)(\\?.*)?")) {
			setImageResource(videoItemResource);
			return;
		}
		setImageResource(loadingRes);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url, width, height);
				post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							setImageBitmap(bitmap);
						} else {
							setImageResource(fallbackRes);
						}
					}
				});
			}
		}).start();
	}

	private static Bitmap load(String url, int width, int height) {
		try {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				return BitmapLoader.decodeSampledBitmap(url, width, height);
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (connection.getResponseCode() != 200) {
					return null;
				}
				InputStream input = connection.getInputStream();
				return BitmapFactory.decodeStream(input);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
