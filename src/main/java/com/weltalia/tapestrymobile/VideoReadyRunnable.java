package com.weltalia.tapestrymobile;

/**
 * Adds the recorded video at lastUrl the way a captured photo is added.
 */
class VideoReadyRunnable implements Runnable {
	final EditObservation observation;

	VideoReadyRunnable(EditObservation observation) {
		this.observation = observation;
	}

	@Override
	public void run() {
		observation.handlePhotoCaptured();
	}
}
