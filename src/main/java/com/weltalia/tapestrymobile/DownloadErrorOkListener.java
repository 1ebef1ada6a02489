package com.weltalia.tapestrymobile;

import android.content.DialogInterface;

class DownloadErrorOkListener implements DialogInterface.OnClickListener {
	final DownloadErrorDialog errorDialog;
	
	DownloadErrorOkListener(DownloadErrorDialog error) {
		errorDialog = error;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// OK dismisses the dialog and finishes the viewer activity; lockOnStop is cleared first so
		// that leaving the player this way does not lock the app.
		errorDialog.viewer.lockOnStop = false;
		errorDialog.viewer.finish();
	}	
}
