/*
 * Click listener that asks the edit screen to confirm a discard, calling confirmDiscard on every
 * click.
 */
package com.weltalia.tapestrymobile;

import android.view.View;

class DiscardClickListener implements View.OnClickListener {
	final EditObservation observation;
	
	DiscardClickListener(EditObservation observation) {
		this.observation = observation;
	}
	
	@Override
	public void onClick(View v) {
		observation.confirmDiscard();
	}
}
