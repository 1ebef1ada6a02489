package com.weltalia.tapestrymobile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;

public class ViewPicture extends Activity {

	MediaItem mediaItem;
	private boolean lockOnStop;

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("tapestry.media", mediaItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		if (getActionBar() != null) {
			getActionBar().hide();
		}
		setContentView(R.layout.activity_gallery_image_detail);

		if (savedInstanceState != null) {
			mediaItem = (MediaItem) savedInstanceState.getSerializable("tapestry.media");
		}

		Intent intent = getIntent();
		if (intent.hasExtra("media")) {
			mediaItem = (MediaItem) intent.getSerializableExtra("media");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		lockOnStop = true;

		AsyncTask.execute(new PictureLoader(this));
	}

	/**
	 * Retrieves the Cookie header: string that should be passed in the Cookie
	 * header to load resources from the given URL that could be authenticated.
	 * 
	 * @param url
	 *            URL to load the cookies for
	 * @return the cookie [string] (may be NULL)
	 */
	final String cookieFor(String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		return (cookieManager == null ? null : cookieManager.getCookie(url));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			lockOnStop = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (lockOnStop) {
			lockApp();
		}
	}

	public void lockApp() {
		startActivity(new Intent(this, LockScreen.class));
	}
}
