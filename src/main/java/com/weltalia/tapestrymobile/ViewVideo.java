/*
 * Plays one MediaItem video with screen capture blocked. The item comes from the launching
 * intent's "media" extra or from saved state, together with the playback position. onStart plays a
 * file: URL directly through VideoSetupRunnable. Otherwise it shows a cancelable progress dialog
 * while VideoDownloader fetches the video in the background, and updateProgress and showError move
 * its reports onto the UI thread. Leaving by any means other than the back key opens LockScreen
 * from onStop.
 */
package com.weltalia.tapestrymobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class ViewVideo extends SherlockActivity {
	VideoView videoView;
	MediaItem media;
	/**
	 * Restored from saved state; it is 0 on a fresh launch.
	 */
	int videoPosition = 0;
	
	/**
	 * Set on every onStart and cleared only by the back key, so leaving the activity any other way
	 * opens the lock screen.
	 */
	boolean lockOnStop;
	
	ProgressDialog downloadDialog;
	
	File videoFile;
	
	MediaController mediaController;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("tapestry.media", media);
		// The position is saved before pausing so that playback can resume there after recreation.
		outState.putInt("tapestry.videoPosition", videoView.getCurrentPosition());
		
		videoView.pause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// FLAG_SECURE keeps the window out of screenshots and non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		if (savedInstanceState != null) {
			videoPosition = savedInstanceState.getInt("tapestry.videoPosition");
			media = (MediaItem) savedInstanceState.getSerializable("tapestry.media");
		}
		
		Intent intent = getIntent();
		// When the intent carries the extra, it replaces any media restored from saved state.
		if (intent.hasExtra("media")) {
			media = (MediaItem) intent.getSerializableExtra("media");
		}
		
        setContentView(R.layout.activity_video_playing);
        
        if (mediaController == null)
			mediaController = new MediaController(this);
        
        videoView = (VideoView) findViewById(R.id.video_view);
	}

	@Override
	public void onStart() {
		super.onStart();
		lockOnStop = true;
		
		try {
			URL url = new URL(media.url);
			
			// Only the file protocol plays without a download. A null or malformed URL is logged,
			// and nothing plays.
			if (url.getProtocol().equals("file")) {
				playLocalVideo();
			} else {
				downloadVideo();
			}
		} catch (MalformedURLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}
	
	public void playLocalVideo() {
		runOnUiThread(new VideoSetupRunnable(this));
	}
	
	public void downloadVideo() {
		downloadDialog = new ProgressDialog(ViewVideo.this);
	    downloadDialog.setTitle("Tapestry video player");
	    downloadDialog.setMessage("Downloading video");
	    downloadDialog.setCancelable(true);
	    // VideoDownloader reports progress from 0 to 10000.
	    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    // With a maximum of 10000, each progress unit is 0.01 percent; 5000 shows the bar half
	    // full.
	    downloadDialog.setMax(10000);
	    
	    downloadDialog.setOnCancelListener(new DownloadCancelListener(this));
	    
	    downloadDialog.show();
	    
	    AsyncTask.execute(new VideoDownloader(this));
	}
	
	/**
	 * Get the cookie for a URL
	 * @param url the URL to get a cookie for
	 * @return the cookie string, or null if none
	 */
	final String getCookie(String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager == null)
			return null;
		
		return cookieManager.getCookie(url);
	}
	
	public void updateProgress(int progress) {
		runOnUiThread(new ProgressUpdater(this, progress));
	}
	
	public void showError(String error) {
		runOnUiThread(new DownloadErrorDialog(this, error));
	}

	@Override
	public boolean onKeyDown(int code, KeyEvent event) {
		// Back clears the flag before the activity stops, so leaving this way does not open the
		// lock screen.
		if (code == KeyEvent.KEYCODE_BACK) {
			lockOnStop = false;
		}
		
		return super.onKeyDown(code, event);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (lockOnStop) {
			openLockScreen();
		}
	}
	
	public void openLockScreen() {
		startActivity(new Intent(this, LockScreen.class));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape fills the height and lets the width wrap, while portrait fills the width and
		// lets the height wrap. Any other orientation keeps the current params.
		ViewGroup.LayoutParams params = videoView.getLayoutParams();
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		
		videoView.setLayoutParams(params);
	}
}
