/*
 * Dialog button handler whose click just dismisses the dialog and leaves the observation editor as
 * it was.
 */
package com.weltalia.tapestrymobile;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
	final EditObservation observation;

	DismissListener(EditObservation observationEditor) {
		observation = observationEditor;
	}

	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
