package com.weltalia.tapestrymobile;

import android.view.View;

class ObservationsRefreshClickListener implements View.OnClickListener {
	final ListObservations observations;
	
	ObservationsRefreshClickListener(ListObservations observations) {	
		this.observations = observations;
	}
	
	@Override
	public void onClick(View v) {
		// Despite the listener's name, the click starts a new observation.
		observations.newObservation();
	}
}
