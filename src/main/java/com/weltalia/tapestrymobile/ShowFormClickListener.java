package com.weltalia.tapestrymobile;

import android.view.View;

class ShowFormClickListener implements View.OnClickListener {
	final EditObservation observation;
	
	ShowFormClickListener(EditObservation observation) {
		this.observation = observation;
	}
	
	@Override
	public void onClick(View v) {
		// This reverses the tab listeners: it shows the tab list, hides the form and marks a
		// submit as pending.
		observation.moveTabBarArrow(v, true);
		
        observation.cameraTabScrollView.setVisibility(View.VISIBLE);
        observation.submitPending = true;
        observation.webView.setVisibility(View.GONE);
	}
}
