package com.weltalia.tapestrymobile;

import android.view.View;

class AssessmentsTabClickListener implements View.OnClickListener {
	final EditObservation observation;
	
	AssessmentsTabClickListener(EditObservation observation) {
		this.observation = observation;
	}
	
	@Override
	public void onClick(View v) {
		observation.runJavascript("tapestry.newObs.show('assessments')");
		
		// Unlike the other tabs, this one clears cameraTabSelected, which CameraTabClickListener
		// sets when it brings the camera strip back.
		observation.cameraTabSelected = false;
		
		observation.moveTabBarArrow(v, true);
		
        observation.cameraTabScrollView.setVisibility(View.GONE);
        observation.webView.setVisibility(View.VISIBLE);
	}
}
