package com.weltalia.tapestrymobile;

/**
 * Calls the activity's stopFromTimer when run.
 */
class TakeVideoRunnable implements Runnable {
	final TakeVideoActivity activity;
	
	TakeVideoRunnable(TakeVideoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.stopFromTimer();
	}
}
