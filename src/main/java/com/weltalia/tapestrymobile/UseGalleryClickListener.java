/*
 * Dialog choice handler for the edit screen; choosing this item clears the screen's foreground
 * state and then opens the multi-pick gallery picker.
 */
package com.weltalia.tapestrymobile;

import android.content.DialogInterface;
import android.content.Intent;

import multipick.GalleryPicker;

class UseGalleryClickListener implements DialogInterface.OnClickListener {
	final EditObservation observation;

	UseGalleryClickListener(EditObservation observation) {
		this.observation = observation;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The picker answers with the String[] extra "all_path".
		observation.clearForeground();
		// The picked paths come back to the edit screen's onActivityResult under
		// galleryRequestCode.
		observation.startActivityForResult(new Intent(observation, GalleryPicker.class), observation.galleryRequestCode);
	}
}
