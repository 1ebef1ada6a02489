/*
 * Handles a tap on the children tab. It asks the page to show its children section, moves the tab
 * arrow to the tapped view, hides the camera strip and shows the web view.
 */
package com.weltalia.tapestrymobile;

import android.view.View;

class ChildrenTabClickListener implements View.OnClickListener {
	final EditObservation observation;
	
	ChildrenTabClickListener(EditObservation observation) {
		this.observation = observation;
	}
	
	@Override
	public void onClick(View v) {
		observation.runJavascript("tapestry.newObs.show('children')");
		observation.moveTabBarArrow(v, true);
		
        observation.cameraTabScrollView.setVisibility(View.GONE);
        observation.webView.setVisibility(View.VISIBLE);
	}
}
