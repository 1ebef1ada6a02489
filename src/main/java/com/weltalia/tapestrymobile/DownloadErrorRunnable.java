package com.weltalia.tapestrymobile;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.HttpURLConnection;

class DownloadErrorRunnable implements Runnable {
	final VideoDownloader downloader;
	final HttpURLConnection connection;
	
	DownloadErrorRunnable(VideoDownloader videoDownloader, HttpURLConnection conn) {
		downloader = videoDownloader;
		connection = conn;
	}

	@Override
	public void run() {
		// The dialog is dismissed, not cancelled, so the player stays open under the error. If the
		// response message read throws, that exception's text is shown instead.
		downloader.viewer.downloadDialog.dismiss();
		try {
			downloader.viewer.showError(connection.getResponseMessage());
		} catch (IOException e) {
			Crashlytics.logException(e);
			downloader.viewer.showError(e.getLocalizedMessage());
		}
	}
}
