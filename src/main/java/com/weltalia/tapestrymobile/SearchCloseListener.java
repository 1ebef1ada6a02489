/*
 * Clears the stored search string before reloading, so the reload sees no query.
 */
package com.weltalia.tapestrymobile;

import android.widget.SearchView;

// search view close -- clear the search and reload
class SearchCloseListener implements SearchView.OnCloseListener {
	final ListObservations observations;
	
	SearchCloseListener(ListObservations observations) {
		this.observations = observations;
	}
	
	@Override
	public boolean onClose() {
		observations.searchString = null;
		observations.loadObservations();
		// Returning false lets the SearchView also carry out its own default close behaviour.
		return false;
	}
}
