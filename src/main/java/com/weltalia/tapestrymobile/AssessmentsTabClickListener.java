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
		
		// Unlike the other tabs, this one clears submitPending, which ShowFormClickListener sets
		// when it brings the tab list back.
		observation.submitPending = false;
		
		observation.moveTabBarArrow(v, true);
		
        observation.cameraTabScrollView.setVisibility(View.GONE);
        observation.webView.setVisibility(View.VISIBLE);
	}
}
