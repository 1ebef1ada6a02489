/*
 * Dialog choice handler for the edit screen; choosing this item clears the screen's foreground
 * state and then opens the system content picker for an image.
 */
package com.weltalia.tapestrymobile;

import android.content.DialogInterface;
import android.content.Intent;

class OtherSourceClickListener implements DialogInterface.OnClickListener {
	final EditObservation observation;

	OtherSourceClickListener(EditObservation observation) {
		this.observation = observation;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		observation.clearForeground();
		// Request code 10245 routes the result to handleImagePicked.
		observation.startActivityForResult(intent, 10245);
	}
}
