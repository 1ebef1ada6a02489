/*
 * When run, tells the observation's media adapter that its items changed, so the grid redraws.
 */
package com.weltalia.tapestrymobile;

class NotifyDataSetChangedTask implements Runnable {
	final EditObservation observation;
	
	NotifyDataSetChangedTask(EditObservation observation) {
		this.observation = observation;
	}
	
	@Override
	public void run() {
		observation.mediaAdapter.notifyDataSetChanged();
	}
}
