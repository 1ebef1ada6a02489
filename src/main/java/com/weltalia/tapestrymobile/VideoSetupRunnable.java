/*
 * Sets up streamed playback on the UI thread: attaches the media controller, points the VideoView
 * at the media URL and installs SeekOnPreparedListener.
 */
package com.weltalia.tapestrymobile;

import android.net.Uri;

class VideoSetupRunnable implements Runnable {
	final ViewVideo viewer;

	VideoSetupRunnable(ViewVideo viewVideo) {
		viewer = viewVideo;
	}


	@Override
	public void run() {
		viewer.videoView.setMediaController(viewer.mediaController);
		viewer.videoView.setVideoURI(Uri.parse(viewer.media.url));
		viewer.videoView.requestFocus();
		viewer.videoView.setOnPreparedListener(new SeekOnPreparedListener(this));
	}
}
