/*
 * Handles the negative button of a confirm dialog by reporting false to the page's JavaScript and
 * then cancelling the dialog.
 */
package com.weltalia.tapestrymobile;

import android.content.DialogInterface;

class ConfirmNoListener implements DialogInterface.OnClickListener {

    final TapestryActivity activity;

    ConfirmNoListener(TapestryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        this.activity.runJavascript("telocasta.confirmResult(false)");
        dialog.cancel();
    }
}
