/*
 * Shows a non-cancelable "Download error" alert with the given message on the video viewer. Back
 * cannot close it, so its OK button, handled by DownloadErrorOkListener, is the only way out.
 */
package com.weltalia.tapestrymobile;

import android.app.AlertDialog;

class DownloadErrorDialog implements Runnable {
	final ViewVideo viewer;
	final String message;
	
	DownloadErrorDialog(ViewVideo viewVideo, String message) {
		viewer = viewVideo;
		this.message = message;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(viewer);
		builder.setTitle("Download error").setMessage(message).setCancelable(false);
		builder.setPositiveButton("OK", new DownloadErrorOkListener(this));
	    AlertDialog alert = builder.create();
	    alert.show();
	}
}
