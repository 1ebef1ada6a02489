package com.weltalia.tapestrymobile;

import android.view.View;

class ObservationSaveClickListener implements View.OnClickListener {
	final EditObservation observation;
	
	ObservationSaveClickListener(EditObservation observation) {
		this.observation = observation;
	}
	
	@Override
	public void onClick(View v) {
		// The click only goes to confirmDiscard; nothing is saved here.
		observation.confirmDiscard();
	}
}
