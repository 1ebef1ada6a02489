/*
 * Shows one MediaItem full size on a gallery page. The item comes from the constructor and is
 * saved to and restored from instance state under "tapestry.media", so a recreated fragment keeps
 * it. onStart sets up the play button and starts an ImageDownloadTask on a background thread. That
 * task uses getCookie for its request and posts the bitmap back into the gallery_image view.
 * onDestroyView clears that view's bitmap.
 */
package com.weltalia.tapestrymobile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;

public class GalleryImageFragment extends Fragment {
	MediaItem media;

	/**
	 * The system uses this empty constructor when it recreates the fragment; in that case media
	 * comes only from the saved state read in onCreate.
	 */
	public GalleryImageFragment() {}
	
	public GalleryImageFragment(MediaItem media) {
		this();
		
		this.media = media;
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		state.putSerializable("tapestry.media", media);
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		if (bundle != null) {
			media = (MediaItem) bundle.getSerializable("tapestry.media");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		return inflater.inflate(R.layout.fragment_new_gallery_image_detail, container, false);
	}

    @Override
    public void onStart() {
        super.onStart();

        Button playButton = (Button) getView().findViewById(R.id.playButton);

        // media must be set by now, either by the constructor or from saved state, or this line
        // throws.
        if (media.isVideo()) {
            playButton.setVisibility(View.VISIBLE);
            // For videos the button only marks the item as a video; it does not respond to taps.
            playButton.setClickable(false);
        } else {
            playButton.setVisibility(View.INVISIBLE);
        }

        // A new download starts on every onStart, so returning to the fragment fetches the image
        // again.
        AsyncTask.execute(new ImageDownloadTask(this));
    }
	
	/**
	 * Get the cookie for a URL
	 * @param url the URL to get a cookie for
	 * @return the cookie string, or null if none
	 */
	final String getCookie(String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager == null)
			return null;
		
		return cookieManager.getCookie(url);
	}
	
	@Override
	public void onDestroyView() {
		// Dropping the bitmap reference lets the bitmap be collected once the view is gone.
		if (getView() != null) {
			ImageView iv = (ImageView) getView().findViewById(R.id.gallery_image);
			if (iv != null)
				iv.setImageBitmap(null);
		}
		
		super.onDestroyView();
	}
}
