package com.weltalia.tapestrymobile;

import android.view.View;

class HideSlowWarningRunnable implements Runnable {
	final EditObservation observation;

	HideSlowWarningRunnable(EditObservation observationEditor) {
		observation = observationEditor;
	}

	@Override
	public void run() {
		// Hides slowConnectionWarning. It touches a view, so it must run on the UI thread.
		observation.slowConnectionWarning.setVisibility(View.GONE);
	}
}
