package com.weltalia.tapestrymobile;

/**
 * Runnable wrapper around the list's pullToRefresh call, for posting to the UI thread.
 */
class ObservationsRefreshRunnable implements Runnable {
	final ListObservations observations;
	
	ObservationsRefreshRunnable(ListObservations observations) {
		this.observations = observations;
	}
	
	@Override
	public void run() {
		observations.pullToRefresh.setRefreshComplete();
	}
}
