/*
 * Records each zoom value the camera reports in the activity's currentZoom, and clears
 * smoothZooming once the camera reports that zooming has stopped.
 */
package com.weltalia.tapestrymobile;

import android.hardware.Camera;

class ZoomChangeListener implements Camera.OnZoomChangeListener {
	final TakeVideoActivity activity;
	
	ZoomChangeListener(TakeVideoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
		activity.currentZoom = zoomValue;
		
		if (stopped)
			activity.smoothZooming = false;
	}
}
