package com.weltalia.tapestrymobile;

import android.content.DialogInterface;

class ClearSettingsListener implements DialogInterface.OnClickListener {
	final ViewSettings settings;

	ClearSettingsListener(ViewSettings settingsActivity) {
		settings = settingsActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Locks the app first, then closes this screen through finishWithoutLock.
		settings.lockApp();
		settings.finishWithoutLock();
	}
}
