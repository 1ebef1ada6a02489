/*
 * Full-screen, screenshot-blocked pager over media items read from a JSON extra or from saved
 * state; tapping an item opens it in ViewVideo or ViewPicture. lockOnStop is set in onStart and
 * cleared by the back key or an image tap, so onStop shows LockScreen only when the gallery is
 * left some other way. An HTTP response cache is installed while the items are parsed and flushed
 * on each stop.
 */
package com.weltalia.tapestrymobile;

import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewMediaGallery extends FragmentActivity {

	private int selectedIndex;
	private MediaItem[] mediaItems;
	private boolean lockOnStop;

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("tapestry.mediaItems", mediaItems);
		outState.putSerializable("tapestry.selectedIndex", selectedIndex);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		if (getActionBar() != null) {
			getActionBar().hide();
		}
		setContentView(R.layout.gallery);

		ViewPager mPager = (ViewPager) findViewById(R.id.view_pager);

		// Saved state is read first; a JSON extra, when present, replaces both values, so the
		// intent wins after the activity is recreated.
		if (savedInstanceState != null) {
			mediaItems = (MediaItem[]) savedInstanceState.getSerializable("tapestry.mediaItems");
			selectedIndex = savedInstanceState.getInt("tapestry.selectedIndex", 0);
		}

		Intent intent = getIntent();
		if (intent.hasExtra("JSON")) {
			String json = intent.getStringExtra("JSON");
			JSONObject mediaJson;
			try {
				mediaJson = new JSONObject(json);
				final JSONArray items = mediaJson.getJSONArray("items");
				// Expected shape is {"selectedIndex": n, "items": [{"url", "image", "type"},
				// ...]}; any missing key throws JSONException, which is logged before the activity
				// finishes.
				selectedIndex = mediaJson.getInt("selectedIndex");
				final int itemsSize = items.length();
				if (itemsSize == 0) {
					finish();
				}
				mediaItems = new MediaItem[items.length()];
				for (int i = 0; i < itemsSize; i++) {
					final JSONObject jsonObject = items.getJSONObject(i);
					mediaItems[i] = new MediaItem();
					mediaItems[i].url = jsonObject.getString("url");
					mediaItems[i].imageUrl = jsonObject.getString("image");
					mediaItems[i].type = jsonObject.getString("type");
				}
				// 100 * 1024 * 1024 = 104,857,600 bytes, kept under the "http" folder of the app
				// cache directory.
				HttpResponseCache.install(new File(getCacheDir(), "http"), 100 * 1024 * 1024);
			} catch (JSONException e) {
				Crashlytics.logException(e);
				finish();
			} catch (IOException e) {
				Crashlytics.logException(e);
				finish();
			}
		}
		// With no items from either source there is nothing to page over, so the method returns
		// before building the adapter.
		if (mediaItems == null) {
			finish();
			return;
		}
		if (mediaItems.length == 0) {
			finish();
		}

		MediaPagerAdapter adapter = new MediaPagerAdapter(getSupportFragmentManager(), mediaItems);
		mPager.setAdapter(adapter);
		mPager.setCurrentItem(selectedIndex);
	}

	public void imageClicked(View view) {
		// The tapped view's tag carries its MediaItem; untagged views are ignored.
		MediaItem tag = (MediaItem) view.getTag();
		if (tag != null) {
			Crashlytics.log(Log.INFO, "Tapestry-ViewMediaGallery", "Image tapped " + tag.url);
			// Cleared before the viewer starts, so the stop caused by opening it does not lock the
			// app; onStart sets the flag again on return.
			lockOnStop = false;
			if (tag.isVideo()) {
				Intent intent = new Intent(this, ViewVideo.class);
				intent.putExtra("media", tag);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, ViewPicture.class);
				intent.putExtra("media", tag);
				startActivity(intent);
			}
		}
	}

	/**
	 * FragmentStatePagerAdapter calls getItem for each position it needs, so a new
	 * GalleryImageFragment is built per page and off-screen pages can be dropped and rebuilt.
	 */
	private class MediaPagerAdapter extends FragmentStatePagerAdapter {
		private MediaItem[] items;

		public MediaPagerAdapter(FragmentManager fm, MediaItem[] items) {
			super(fm);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Fragment getItem(int position) {
			return new GalleryImageFragment(items[position]);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back leaves the gallery in-app, so the following stop must not lock.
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

		// Flushing on every stop writes cached responses to disk; getInstalled is null when
		// install failed or was never reached.
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache != null) {
			cache.flush();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		lockOnStop = true;
	}

	public void lockApp() {
		startActivity(new Intent(this, LockScreen.class));
	}
	
	@Keep public void fakeExitAndEnterApp() {
		TapestryLog.info("FakeExitAndEnterApp");
		Intent intent = new Intent(this, FakeExitAndEnter.class);
		startActivity(intent);
	}
}
