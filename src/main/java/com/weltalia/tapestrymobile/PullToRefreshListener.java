package com.weltalia.tapestrymobile;

import android.view.View;

class PullToRefreshListener implements uk.co.senab.actionbarpulltorefresh.library.c.e {
	final ListObservations observations;
	
	PullToRefreshListener(ListObservations observations) {
		this.observations = observations;
	}
	
	@Override
	public void a(View view) {
		// The refresh itself is done by the page's script.
		observations.runJavascript("tapestry.obsList.pullToRefresh()");
	}
}
