/*
 * Handles the cancel button of the media action dialog by cancelling the dialog, which leaves the
 * media list unchanged.
 */
package com.weltalia.tapestrymobile;

import android.content.DialogInterface;

class MediaCancelListener implements DialogInterface.OnClickListener {
	final MediaItemClickListener itemClick;
	
	MediaCancelListener(MediaItemClickListener itemClick) {
		this.itemClick = itemClick;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
