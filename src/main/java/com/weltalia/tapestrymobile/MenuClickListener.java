/*
 * Click listener for the observation list; each click shows the list's menuPopup through the
 * list's own showAtActionBar method.
 */
package com.weltalia.tapestrymobile;

import android.view.View;

class MenuClickListener implements View.OnClickListener {
	final ListObservations observations;
	
	MenuClickListener(ListObservations observations) {
		this.observations = observations;
	}
	
	@Override
	public void onClick(View target) {
		// Opens the list's menu popup.
		observations.showAtActionBar(observations.menuPopup);
	}
}
