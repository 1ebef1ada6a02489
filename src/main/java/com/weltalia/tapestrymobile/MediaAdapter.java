package com.weltalia.tapestrymobile;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

/**
 * Grid adapter over the observation's attached media; every cell is a fixed itemWidth x itemHeight
 * image.
 */
public class MediaAdapter extends BaseAdapter {
	public ArrayList<MediaItem> items = new ArrayList<MediaItem>();
	EditObservation observation;
	
	protected int itemHeight;
	protected int itemWidth;
	
	/**
	 * Create an adapter with the given width and height for each image view.
	 * @param itemWidth the pixel width of the image view
	 * @param itemHeight the pixel height of the image view
	 */
	public MediaAdapter(EditObservation observation, int itemWidth, int itemHeight) {
		super();
		
		this.observation = observation;
		this.itemHeight = itemHeight;
		this.itemWidth = itemWidth;
	}
	
	@Override
	public int getCount() {
		// Each size query also pushes the item count to the observation: whether it has items, and
		// the count itself through setMediaCount.
		int count = items.size();
		
		observation.setGridVisible(count > 0);
		observation.setMediaCount(count);
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every id is 0, so items can only be told apart by position.
		return 0;
	}
	
	/**
	 * Play a video at the given uri
	 * @param uri	the uri to load a video from
	 */
	final void playVideo(Uri uri) {
		TapestryLog.info(uri.toString());

		// Only url and type are set; imageUrl stays null.
		MediaItem media = new MediaItem();
		media.url = uri.toString();
		media.type = "video";

		Intent intent = new Intent(observation, ViewVideo.class);
		intent.putExtra("media", media);
		
		observation.clearForeground();		
		observation.startActivity(intent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MediaItem item = items.get(position);
		
		// A new view is built on every call, and convertView is never reused.
		SmartImageView view = new SmartImageView(observation);

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, itemHeight);

		view.setLayoutParams(params);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setPadding(5, 5, 5, 5);
		
		view.setVideoItemResource(R.drawable.video);

        String path = item.getPath();

        // getPath must be non-null. With an empty path, a video loads its file name with the
        // thumbnail URL last; an image loads the thumbnail with an empty last argument.
        if (path.isEmpty()) {
            String thumbnailUrl = item.getThumbnailSrc();

            if(item.isVideo()) {
                view.setImageUrl(item.getFileName(), R.drawable.image, R.drawable.spinner, itemWidth, itemHeight, thumbnailUrl);
            } else {
                view.setImageUrl(thumbnailUrl, R.drawable.image, R.drawable.spinner, itemWidth, itemHeight, "");
            }
        } else {
            view.setImageUrl(path, R.drawable.image, R.drawable.spinner, itemWidth, itemHeight, "");
        }
		// The listener keeps the position from bind time. After a delete, notifyDataSetChanged
		// rebuilds every view, so the stored positions stay in step.
		view.setOnClickListener(new MediaItemClickListener(this, position, item));
		return view;
	}

}
