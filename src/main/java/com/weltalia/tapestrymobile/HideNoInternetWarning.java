/*
 * Hides the observation editor's no-internet warning; INVISIBLE keeps its layout space, and
 * ShowNoInternetWarning shows it again.
 */
package com.weltalia.tapestrymobile;

import android.widget.TextView;

class HideNoInternetWarning implements Runnable {
	final EditObservation observation;

	HideNoInternetWarning(EditObservation observationEditor) {
		observation = observationEditor;
	}

	@Override
	public void run() {
		observation.noInternetWarning.setVisibility(TextView.INVISIBLE);
	}
}
