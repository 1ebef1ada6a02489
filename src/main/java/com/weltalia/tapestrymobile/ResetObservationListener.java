/*
 * Dialog confirm handler that dismisses the dialog, clears the upload queue, then closes the
 * observation editor through finishWithoutLock.
 */
package com.weltalia.tapestrymobile;

import android.content.DialogInterface;

class ResetObservationListener implements DialogInterface.OnClickListener {
	final EditObservation observation;

	ResetObservationListener(EditObservation observationEditor) {
		observation = observationEditor;
	}

	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		observation.uploader.clearQueue();
		observation.finishWithoutLock();
	}
}
