package com.weltalia.tapestrymobile;

import android.content.DialogInterface;

class DownloadErrorOkListener implements DialogInterface.OnClickListener {
	final DownloadErrorDialog errorRunnable;
	
	DownloadErrorOkListener(DownloadErrorDialog error) {
		errorRunnable = error;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// OK dismisses the dialog and finishes the viewer activity.
		errorRunnable.viewer.finish();
	}	
}
