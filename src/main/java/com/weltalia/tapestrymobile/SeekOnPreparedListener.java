/*
 * When the streamed video is ready, jumps to the viewer's saved videoPosition. Playback starts on
 * its own only from zero; a nonzero position stays paused there.
 */
package com.weltalia.tapestrymobile;

import android.media.MediaPlayer;

class SeekOnPreparedListener implements MediaPlayer.OnPreparedListener {
	final VideoSetupRunnable owner;
	
	SeekOnPreparedListener(VideoSetupRunnable setupTask) {
		owner = setupTask;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		owner.viewer.videoView.seekTo(owner.viewer.videoPosition);
        if (owner.viewer.videoPosition == 0) {
            owner.viewer.videoView.start();
        } else {
            // Stay paused at the restored position
            owner.viewer.videoView.pause();
        }		
	}
}
