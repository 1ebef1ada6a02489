/*
 * Handles the positive button of a confirm dialog by reporting true to the page's JavaScript, then
 * dismissing rather than cancelling the dialog.
 */
package com.weltalia.tapestrymobile;

import android.content.DialogInterface;

class ConfirmYesListener implements DialogInterface.OnClickListener {

    final TapestryActivity activity;

    ConfirmYesListener(TapestryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        this.activity.runJavascript("telocasta.confirmResult(true)");
        dialog.dismiss();
    }
}
