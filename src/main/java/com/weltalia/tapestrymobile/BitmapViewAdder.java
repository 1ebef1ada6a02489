/*
 * Runs on the UI thread with a bitmap that PictureLoader decoded, wrapping it in a zoomable
 * PhotoView and adding it to the viewer's zoomable_image layout.
 */
package com.weltalia.tapestrymobile;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import uk.co.senab.photoview.PhotoView;

class BitmapViewAdder implements Runnable {
	final PictureLoader loader;
	final Bitmap bitmap; 

	BitmapViewAdder(PictureLoader picLoader, Bitmap pic) {
		loader = picLoader;
		bitmap = pic;
	}

	@Override
	public void run() {
		PhotoView scaler = new PhotoView(loader.viewer.getBaseContext());
		scaler.setPadding(0, 0, 0, 0);
		scaler.setScaleType(ImageView.ScaleType.CENTER_CROP);
		scaler.setImageBitmap(bitmap);
		RelativeLayout mediaLayout = (RelativeLayout)loader.viewer.findViewById(R.id.zoomable_image);
		// Fills the layout in both directions; with CENTER_CROP, the bitmap is scaled to cover the
		// view and any overflow is cropped.
		mediaLayout.addView(scaler, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	}
}
