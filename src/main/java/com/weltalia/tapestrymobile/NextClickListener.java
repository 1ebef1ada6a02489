/*
 * Click handler that moves to the next item by calling telocasta.viewNext() in the observation
 * viewer's JavaScript.
 */
package com.weltalia.tapestrymobile;

import android.view.View;

class NextClickListener implements View.OnClickListener {
	final ViewObservation observation;

	NextClickListener(ViewObservation observer) {
		observation = observer;
	}

	@Override
	public void onClick(View v) {
		observation.runJavascript("telocasta.viewNext()");
	}
}
