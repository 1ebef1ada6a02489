/*
 * Calls the video activity's stopFromTimer when run, so that the call can be posted as a task.
 */
package com.weltalia.tapestrymobile;

class StopFromTimerRunnable implements Runnable {
	final TakeVideoActivity activity;
	
	StopFromTimerRunnable(TakeVideoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.stopFromTimer();
	}
}
