package com.weltalia.tapestrymobile;

import android.view.View;

class CameraTabClickListener implements View.OnClickListener {
	final EditObservation observation;
	
	CameraTabClickListener(EditObservation observation) {
		this.observation = observation;
	}
	
	@Override
	public void onClick(View v) {
		// This reverses the other tab listeners: it shows the camera strip and hides the form.
		observation.moveTabBarArrow(v, true);
		
        observation.cameraTabScrollView.setVisibility(View.VISIBLE);
        observation.cameraTabSelected = true;
        observation.webView.setVisibility(View.GONE);
	}
}
