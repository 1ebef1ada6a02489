/*
 * Reads the upload queue's percentage from getProgress and shows it on the observation editor's
 * upload progress bar.
 */
package com.weltalia.tapestrymobile;

class ProgressRefresher implements Runnable {
	final EditObservation observation;

	ProgressRefresher(EditObservation observationEditor) {
		observation = observationEditor;
	}

	@Override
	public void run() {
		int progress = observation.uploader.getProgress();
		observation.uploadProgressBar.setProgress(progress);
	}
}
