/*
 * Applies stored enabled states to the viewer's previous and next action-bar buttons; because it
 * touches views, it must run on the UI thread.
 */
package com.weltalia.tapestrymobile;

class ButtonStateUpdater implements Runnable {
	final boolean prevEnabled;
	final ViewObservation viewer;
	final boolean nextEnabled;

	ButtonStateUpdater(ViewObservation viewer, boolean prevEnabled, boolean nextAvailable) {
		this.viewer = viewer;
		this.prevEnabled = prevEnabled;
		this.nextEnabled = nextAvailable;
	}

	@Override
	public void run() {
		viewer.actionBarPrevButton.setEnabled(prevEnabled);
		viewer.actionBarNextButton.setEnabled(nextEnabled);
	}
}
