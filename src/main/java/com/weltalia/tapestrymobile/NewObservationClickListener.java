/*
 * Click listener on the observation list; each click calls the list's newObservation method, which
 * starts a new observation.
 */
package com.weltalia.tapestrymobile;

import android.view.View;

class NewObservationClickListener implements View.OnClickListener {
	final ListObservations observations;
	
	NewObservationClickListener(ListObservations observations) {	
		this.observations = observations;
	}
	
	@Override
	public void onClick(View v) {
		observations.newObservation();
	}
}
