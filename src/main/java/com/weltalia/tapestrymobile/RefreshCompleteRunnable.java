package com.weltalia.tapestrymobile;

/**
 * Ends the list's pull-to-refresh; posted to the UI thread.
 */
class RefreshCompleteRunnable implements Runnable {
	final ListObservations observations;
	
	RefreshCompleteRunnable(ListObservations observations) {
		this.observations = observations;
	}
	
	@Override
	public void run() {
		observations.pullToRefresh.setRefreshComplete();
	}
}
