/*
 * Handles the delete button of the media action dialog. It removes the tapped item from the
 * adapter and the observation's media list, refreshes the grid and queues the deletion on the
 * uploader.
 */
package com.weltalia.tapestrymobile;

import android.content.DialogInterface;

class MediaDeleteListener implements DialogInterface.OnClickListener {
	final MediaItemClickListener itemClick;
	
	MediaDeleteListener(MediaItemClickListener itemClick) {
		this.itemClick = itemClick;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The item is read by position before it is removed. That same object is then removed from
		// the observation's list and queued for deletion.
		MediaItem currentItem = itemClick.adapter.items.get(itemClick.position);
		
		itemClick.adapter.items.remove(itemClick.position);
		itemClick.adapter.notifyDataSetChanged();
		dialog.dismiss();
		itemClick.adapter.observation.getMediaList().remove(currentItem);

		itemClick.adapter.observation.uploader.queueDelete(currentItem);
	}
}
