/*
 * Opens a dialog when a media thumbnail is tapped, offering delete, view and cancel. Each button
 * gets a listener that holds this object, and through it reaches the adapter, the captured
 * position and the item.
 */
package com.weltalia.tapestrymobile;

import android.app.AlertDialog;
import android.view.View;

class MediaItemClickListener implements View.OnClickListener {
	final MediaAdapter adapter;
	final int position;
	final MediaItem item;
	
	MediaItemClickListener(MediaAdapter adapter, int position, MediaItem item) {
		this.adapter = adapter;
		this.position = position;
		this.item = item;
	}
	
	@Override
	public void onClick(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(adapter.observation);

		// The dialog is not cancelable, so back or a tap outside it does not close it; one of the
		// three buttons must be chosen.
		alert.setTitle(R.string.ALERT_TITLE_MEDIA_SELECTED_ACTION)
			.setMessage(
				R.string.ALERT_MSG_MEDIA_SELECTED_ACTION
			)
			.setCancelable(false);

		alert.setPositiveButton(R.string.ALERT_DELETE_MEDIA_SELECTED_ACTION, new MediaDeleteListener(this));

		alert.setNeutralButton(R.string.ALERT_VIEW_MEDIA_SELECTED_ACTION, new MediaViewListener(this));

		alert.setNegativeButton(R.string.ALERT_CANCEL_MEDIA_SELECTED_ACTION, new MediaCancelListener(this));

		alert.create().show();
	}
}
