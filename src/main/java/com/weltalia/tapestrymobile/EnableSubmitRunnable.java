/*
 * Runnable holding a flag fixed at construction; when run it passes that flag to the edit screen's
 * setSubmitEnabled.
 */
package com.weltalia.tapestrymobile;

class EnableSubmitRunnable implements Runnable {
	final EditObservation observation;
	final boolean enable;

	EnableSubmitRunnable(EditObservation observation, boolean enable) {
		this.observation = observation;
		this.enable = enable;
	}

	@Override
	public void run() {
		observation.setSubmitEnabled(enable);
	}
}
