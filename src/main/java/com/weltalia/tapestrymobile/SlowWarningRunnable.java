package com.weltalia.tapestrymobile;

import android.view.View;

class SlowWarningRunnable implements Runnable {
	final EditObservation observation;

	SlowWarningRunnable(EditObservation observationEditor) {
		observation = observationEditor;
	}

	@Override
	public void run() {
		// Shows slowConnectionWarning. It touches a view, so it must run on the UI thread.
		observation.slowConnectionWarning.setVisibility(View.VISIBLE);
	}
}
