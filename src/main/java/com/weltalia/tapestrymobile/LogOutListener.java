/*
 * Dialog confirm handler that dismisses the dialog, logs the user out, then closes the settings
 * screen with finishWithoutLock.
 */
package com.weltalia.tapestrymobile;

import android.content.DialogInterface;

class LogOutListener implements DialogInterface.OnClickListener {
	final ViewSettings settings;

	LogOutListener(ViewSettings settingsActivity) {
		settings = settingsActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		settings.logOut();
		settings.finishWithoutLock();
	}
}
