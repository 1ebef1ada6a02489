/*
 * Stores the submitted query on ListObservations and reloads through the search variant.
 */
package com.weltalia.tapestrymobile;

import android.widget.SearchView;

// search view done, run load again with new query
class SearchQueryListener implements SearchView.OnQueryTextListener {
	final ListObservations observations;
	
	SearchQueryListener(ListObservations observations) {
		this.observations = observations;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		observations.searchString = query;
		observations.loadObservationsWithSearch();
		// Returning true marks the submit as handled, so the SearchView takes no default action.
		// Text changes are ignored but also reported as handled.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}
}
