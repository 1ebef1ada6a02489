/*
 * When the user pulls the observations list, asks the page script to refresh it through
 * tapestry.obsList.pullToRefresh; RefreshCompleteRunnable ends the indicator.
 */
package com.weltalia.tapestrymobile;

import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

class PullToRefreshListener implements PullToRefreshAttacher.OnRefreshListener {
	final ListObservations observations;
	
	PullToRefreshListener(ListObservations observations) {
		this.observations = observations;
	}
	
	@Override
	public void onRefreshStarted(View view) {
		observations.runJavascript("tapestry.obsList.pullToRefresh()");
	}
}
