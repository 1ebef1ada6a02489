/*
 * Sets the edit screen's upload status view to a fixed string when run, so it belongs on the UI
 * thread.
 */
package com.weltalia.tapestrymobile;

class StatusTextRunnable implements Runnable {
	final EditObservation observation;
	final String text;

	StatusTextRunnable(EditObservation observation, String text) {
		this.observation = observation;
		this.text = text;
	}

	@Override
	public void run() {
		observation.uploadStatusView.setText(text);
	}
}
