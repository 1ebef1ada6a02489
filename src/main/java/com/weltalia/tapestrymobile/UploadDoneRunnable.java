/*
 * Posted by UploadQueue once its queue empties after a success; it asks the editor to
 * finishWhenActive.
 */
package com.weltalia.tapestrymobile;

class UploadDoneRunnable implements Runnable {
	final UploadQueue owner;

	UploadDoneRunnable(UploadQueue uploadQueue) {
		owner = uploadQueue;
	}

	@Override
	public void run() {
		owner.observation.finishWhenActive();
	}
}
