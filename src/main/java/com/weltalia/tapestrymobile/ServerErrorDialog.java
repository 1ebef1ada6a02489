/*
 * On the UI thread, shows a non-cancelable alert for an upload the server rejected. It uses the
 * response's error text, or a stock message when there is none, and its OK button is handled by
 * ServerErrorOkListener, which ends the submitting state.
 */
package com.weltalia.tapestrymobile;

import android.app.AlertDialog;

class ServerErrorDialog implements Runnable {
	final UploadQueue uploader;
	final org.json.simple.JSONObject response;

	ServerErrorDialog(UploadQueue upload, org.json.simple.JSONObject output) {
		uploader = upload;
		response = output;
	}

	@Override
	public void run() {
		String serverResponse = (String) response.get("error");
		String message = serverResponse == null ? uploader.observation
				.getString(R.string.ALERT_MSG_UPLOAD_FAILED_AT_SERVER_WITHOUT_REASON)
				: serverResponse;

		AlertDialog.Builder builder = new AlertDialog.Builder(uploader.observation);
		builder.setTitle(R.string.ALERT_TITLE_UPLOAD_FAILED_AT_SERVER)
				.setMessage(message).setCancelable(false);
		builder.setPositiveButton(R.string.ALERT_OK_UPLOAD_FAILED_AT_SERVER,
				new ServerErrorOkListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}
}
