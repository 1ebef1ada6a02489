package com.weltalia.tapestrymobile;

import android.widget.TextView;

class ShowSpinner implements Runnable {
	final EditObservation observation;

	ShowSpinner(EditObservation observationEditor) {
		observation = observationEditor;
	}

	@Override
	public void run() {
		// Shows noInternetWarning. It touches a view, so it must run on the UI thread.
		observation.noInternetWarning.setVisibility(TextView.VISIBLE);
	}
}
