/*
 * Finishes the given FakeExitAndEnter activity when run, so that the finish can be posted as a
 * task.
 */
package com.weltalia.tapestrymobile;

class FinishActivityRunnable implements Runnable {
	final FakeExitAndEnter activity;
	
	FinishActivityRunnable(FakeExitAndEnter activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.finish();
	}
}
