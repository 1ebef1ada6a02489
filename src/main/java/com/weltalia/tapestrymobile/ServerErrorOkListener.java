/*
 * OK handler for the server-error alert: it dismisses the alert and sets the observation editor's
 * submitting state back to false.
 */
package com.weltalia.tapestrymobile;

import android.content.DialogInterface;

class ServerErrorOkListener implements DialogInterface.OnClickListener {
	final ServerErrorDialog dialogOwner;

	ServerErrorOkListener(ServerErrorDialog obs) {
		dialogOwner = obs;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		dialogOwner.uploader.observation.setSubmitting(false);
	}
}
