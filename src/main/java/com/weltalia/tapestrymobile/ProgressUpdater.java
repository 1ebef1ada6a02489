/*
 * Pushes a download progress value onto the video viewer's download dialog, and does nothing if no
 * dialog exists.
 */
package com.weltalia.tapestrymobile;

class ProgressUpdater implements Runnable {
	final ViewVideo viewer;
	
	final int progress;
	
	ProgressUpdater(ViewVideo viewVideo, int progress) {
		viewer = viewVideo;
		this.progress = progress;
	}
	
	@Override
	public void run() {
    	if (viewer.downloadDialog != null) {
    		viewer.downloadDialog.setProgress(progress);
    	}
	}
}
