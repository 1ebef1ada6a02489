/*
 * Click handler that moves to the previous item by calling telocasta.viewPrev() in the observation
 * viewer's JavaScript.
 */
package com.weltalia.tapestrymobile;

import android.view.View;

class PrevClickListener implements View.OnClickListener {
	final ViewObservation observation;
	
	PrevClickListener(ViewObservation observer) {
		observation = observer;
	}

	@Override
	public void onClick(View v) {
		observation.runJavascript("telocasta.viewPrev()");
	}
}
