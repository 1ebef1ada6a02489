package com.weltalia.tapestrymobile;

import android.view.View;

class ObservationsTabClickListener implements View.OnClickListener {
	final EditObservation observation;
	
	ObservationsTabClickListener(EditObservation observation) {
		this.observation = observation;
	}
	
	@Override
	public void onClick(View v) {
		// Same steps as the children tab, except for the observations section. cameraTabSelected
		// is left unchanged.
		observation.runJavascript("tapestry.newObs.show('observations')");
		observation.moveTabBarArrow(v, true);
		
        observation.cameraTabScrollView.setVisibility(View.GONE);
        observation.webView.setVisibility(View.VISIBLE);
	}
}
