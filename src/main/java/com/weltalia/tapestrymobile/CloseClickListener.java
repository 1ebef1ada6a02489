/*
 * Click listener tied to one ViewObservation screen; every click ends that screen by calling its
 * finishWithoutLock method.
 */
package com.weltalia.tapestrymobile;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final ViewObservation observation;

	CloseClickListener(ViewObservation observer) {
		observation = observer;
	}

	@Override
	public void onClick(View v) {
		// Closes this screen through finishWithoutLock.
		observation.finishWithoutLock();
	}
}
