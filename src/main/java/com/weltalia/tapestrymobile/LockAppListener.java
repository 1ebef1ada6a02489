/*
 * Dialog confirm handler that dismisses the dialog, locks the app, then closes settings through
 * finishWithoutLock rather than a plain finish.
 */
package com.weltalia.tapestrymobile;

import android.content.DialogInterface;

class LockAppListener implements DialogInterface.OnClickListener {
	final ViewSettings settings;

	LockAppListener(ViewSettings settingsActivity) {
		settings = settingsActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		settings.lockApp();
		settings.finishWithoutLock();
	}
}
