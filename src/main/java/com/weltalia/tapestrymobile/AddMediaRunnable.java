/*
 * Queues one media item with the edit screen's uploader when run, after being created for that
 * item.
 */
package com.weltalia.tapestrymobile;

class AddMediaRunnable implements Runnable {
	final EditObservation observation;
	final MediaItem item;

	AddMediaRunnable(EditObservation observation, MediaItem item) {
		this.observation = observation;
		this.item = item;
	}

	@Override
	public void run() {
		observation.uploader.queueUpload(item);
	}
}
