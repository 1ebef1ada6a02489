/*
 * Runs when the downloaded video file is prepared: it dismisses the download dialog, seeks to the
 * saved position, and autoplays only from zero, otherwise pausing there. It mirrors
 * SeekOnPreparedListener, which handles the streamed case without a dialog.
 */
package com.weltalia.tapestrymobile;

import android.media.MediaPlayer;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
	final VideoSourceRunnable sourceRunnable;

	VideoPreparedListener(VideoSourceRunnable runnable) {
		sourceRunnable = runnable;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
    	sourceRunnable.downloader.viewer.downloadDialog.dismiss();
		sourceRunnable.downloader.viewer.videoView.seekTo(sourceRunnable.downloader.viewer.videoPosition);
        if (sourceRunnable.downloader.viewer.videoPosition == 0) {
        	sourceRunnable.downloader.viewer.videoView.start();
        } else {
            // Stay paused at the restored position
        	sourceRunnable.downloader.viewer.videoView.pause();
        }
	}
}
