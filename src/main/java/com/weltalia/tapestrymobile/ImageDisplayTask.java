/*
 * Runs on the UI thread to put a downloaded bitmap into the fragment's gallery_image view and tag
 * the view with the fragment's media item. If the fragment's view is gone, it does nothing.
 */
package com.weltalia.tapestrymobile;

import android.graphics.Bitmap;
import android.widget.ImageView;

class ImageDisplayTask implements Runnable {
	final Bitmap bitmap;
	final ImageDownloadTask task;
	
	ImageDisplayTask(ImageDownloadTask task, Bitmap bitmap) {
		this.task = task;
		this.bitmap = bitmap;
	}
	
	@Override
	public void run() {
		if (task.fragment.getView() != null) {
			ImageView imageView = (ImageView) task.fragment.getView().findViewById(R.id.gallery_image);
			imageView.setImageBitmap(bitmap);
			imageView.setTag(task.fragment.media);
		}
	}
}
