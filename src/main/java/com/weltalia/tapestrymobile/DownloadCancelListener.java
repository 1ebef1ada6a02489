/*
 * Cancelling the download dialog clears the viewer's lockOnStop flag and then finishes the video
 * viewer activity, which closes the player.
 */
package com.weltalia.tapestrymobile;

import android.content.DialogInterface;

class DownloadCancelListener implements DialogInterface.OnCancelListener {
	final ViewVideo viewer;
	
	DownloadCancelListener(ViewVideo viewVideo) {
		viewer = viewVideo;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		viewer.lockOnStop = false;
		viewer.finish();
	}
	
}
