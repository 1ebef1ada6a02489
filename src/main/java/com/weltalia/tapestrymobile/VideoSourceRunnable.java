/*
 * Posted by VideoDownloader after a completed download, it points the VideoView at the local temp
 * file and attaches the controller. It then installs VideoPreparedListener, which dismisses the
 * dialog and starts or positions playback.
 */
package com.weltalia.tapestrymobile;

import android.net.Uri;

class VideoSourceRunnable implements Runnable {
	final VideoDownloader downloader;
	
	VideoSourceRunnable(VideoDownloader videoDownloader) {
		downloader = videoDownloader;
	}

	@Override
	public void run() {
		downloader.viewer.videoView.setMediaController(downloader.viewer.mediaController);
		downloader.viewer.videoView.setVideoURI(Uri.fromFile(downloader.viewer.videoFile));
		downloader.viewer.videoView.requestFocus();
		downloader.viewer.videoView.setOnPreparedListener(new VideoPreparedListener(this));
	}
}
