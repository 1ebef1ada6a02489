package com.weltalia.tapestrymobile;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {
	final ViewObservation observation;

	ReloadClickListener(ViewObservation observer) {
		observation = observer;
	}

	@Override
	public void onClick(View v) {
		// Closes this screen through finishWithoutLock.
		observation.finishWithoutLock();
	}
}
