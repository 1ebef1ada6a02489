package com.weltalia.tapestrymobile;

import java.io.Serializable;

public class MediaItem implements Serializable {
	// the URL to the media item
	public String url;
	// the URL of the image shown for the media item
	public String imageUrl;
	// the type of media item
	public String type;
	
	/**
	 * Check whether this media item is a video.
	 * @return true if this item is a video
	 */
	public boolean isVideo() {
		// The match is case-sensitive and only exactly "video" counts. A null type throws
		// NullPointerException.
		return type.equals("video");
	}

}
