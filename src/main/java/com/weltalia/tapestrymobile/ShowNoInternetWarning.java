/*
 * Makes the observation editor's no-internet warning visible; HideNoInternetWarning reverses this
 * by setting it INVISIBLE.
 */
package com.weltalia.tapestrymobile;

import android.widget.TextView;

class ShowNoInternetWarning implements Runnable {
	final EditObservation observation;

	ShowNoInternetWarning(EditObservation observationEditor) {
		observation = observationEditor;
	}

	@Override
	public void run() {
		observation.noInternetWarning.setVisibility(TextView.VISIBLE);
	}
}
