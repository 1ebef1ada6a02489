package com.weltalia.tapestrymobile;

import android.net.Uri;

import java.io.Serializable;

public class MediaItem implements Serializable {
	// the URL to the media item
	public String url;
	// the URL of the image shown for the media item
	public String imageUrl;
	// the type of media item
	public String type;

	private String fileName = null;
	private String path;
	private Uri uri = null;
	private String mediaId = null;
	private String pageId = null;
	private String thumbnailSrc = null;

	public MediaItem() {
	}

	public MediaItem(String path) {
		this.path = path;
	}

	public MediaItem(String fileName, String mediaId, String pageId, String path) {
		this.path = path;
		this.fileName = fileName;
		this.mediaId = mediaId;
		this.pageId = pageId;
	}

	public Uri getUri() {
		return this.uri;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String getMediaId() {
		return this.mediaId;
	}

	public String getPageId() {
		return this.pageId;
	}

	public String getPath() {
		return this.path;
	}

	/**
	 * Check whether this media item is a video.
	 * @return true if this item is a video
	 */
	public boolean isVideo() {
		// The match is case-sensitive and only exactly "video" counts.
		if (type != null) {
			return type.equals("video");
		}
		// Falls back to fileName when path is null or empty.
		String path = (this.path != null && !this.path.isEmpty()) ? this.path : this.fileName;
		return this.hasVideoExtension(path);
	}

	private boolean hasVideoExtension(String path) {
		boolean isVideo = false;
		if (path != null) {
			final String[] ext = {".3gp", ".avi", ".mp4", ".mkv"};
			path = path.toLowerCase();
			for (int i = 0; i < ext.length; i++) {
				// The extension may match anywhere in the lowercased name, not only at the end, so
				// "Clip.MP4.jpg" counts as video.
				if (path.contains(ext[i])) {
					return true;
				}
			}
		}
		return isVideo;
	}

	public String getThumbnailSrc() {
		return this.thumbnailSrc;
	}

	public void setThumbnailSrc(String thumbnailSrc) {
		this.thumbnailSrc = thumbnailSrc;
	}
}
