package com.weltalia.tapestrymobile;

/**
 * After a rotation, puts the tab bar arrow back over the last tab tapped.
 */
class ConfigChangedRunnable implements Runnable {
	final EditObservation observation;

	ConfigChangedRunnable(EditObservation observation) {
		this.observation = observation;
	}

	@Override
	public void run() {
		if (observation.selectedTab != null) {
			observation.moveTabBarArrow(observation.selectedTab, false);
		}
	}
}
