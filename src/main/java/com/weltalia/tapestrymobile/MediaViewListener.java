/*
 * Handles the view button of the media action dialog. A video opens in ViewVideo through the
 * adapter's playVideo, and an image opens in ImagePreview. The dialog is then dismissed.
 */
package com.weltalia.tapestrymobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class MediaViewListener implements DialogInterface.OnClickListener {
	final MediaItemClickListener itemClick;
	
	MediaViewListener(MediaItemClickListener itemClick) {
		this.itemClick = itemClick;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String urlString;

		// A video's source is chosen in this order: its Uri, then its local path as a "file:" URI,
		// then its file name.
		if (itemClick.item.isVideo()) {
            Uri uri = itemClick.item.getUri();

            if (uri != null) {
                itemClick.adapter.playVideo(uri);
            } else if (!itemClick.item.getPath().isEmpty()) {
				itemClick.adapter.playVideo(Uri.parse("file:" + itemClick.item.getPath()));
            } else {
                itemClick.adapter.playVideo(Uri.parse(itemClick.item.getFileName()));
            }
        }else {

			urlString = itemClick.item.getPath();
			
			// getPath must not be null here. With an empty path the file name is used instead, and
			// if that is null no preview opens.
			if(urlString.isEmpty()) {
				urlString = itemClick.item.getFileName();
			}

			if (urlString != null) {
				Intent intent = new Intent(itemClick.adapter.observation, ImagePreview.class);
				intent.putExtra("imageURl", urlString);

				itemClick.adapter.observation.clearForeground();
				itemClick.adapter.observation.startActivity(intent);
			}
		}

		dialog.dismiss();
	}
}
