/*
 * When run, queues the given text on the observation's uploader and then asks the uploader to
 * start its next upload.
 */
package com.weltalia.tapestrymobile;

class EditObservationTextTask implements Runnable {
	final EditObservation observation;
	final String text;
	
	EditObservationTextTask(EditObservation observation, String text) {
		this.observation = observation;
		this.text = text;
	}
	
	@Override
	public void run() {
		observation.uploader.queueObservation(text);
		observation.uploader.startNextUpload();
	}
}
