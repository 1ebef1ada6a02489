package com.weltalia.tapestrymobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {
	/**
	 * Utility method to decode a bitmap in a sampled format according to the given
	 * dimensions.
	 * 
	 * @param path the path of the file to be decoded
	 * @param reqWidth the requested minimum width of the bitmap
	 * @param reqHeight the requested minimum height of the bitmap
	 * @return the decoded bitmap
	 */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		// first decode the bounds
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(path, options);
		
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		
		return BitmapFactory.decodeFile(path, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 file requested at 1000x1000 gives a height ratio of 3 and a width
        // ratio of 4. The smaller ratio, 3, keeps both sides at or above the request. An image
        // already within bounds keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            // use the smaller of the two rounded ratios
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }
}
