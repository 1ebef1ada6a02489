/*
 * Copies the child and statement counts from a JSON object into the observation editor.
 */
package com.weltalia.tapestrymobile;

class CountsUpdater implements Runnable {
	final EditObservation observation;
	final org.json.simple.JSONObject counts;

	CountsUpdater(EditObservation obs, org.json.simple.JSONObject json) {
		observation = obs;
		counts = json;
	}

	@Override
	public void run() {
		// A missing key leaves that count untouched.
		if (counts.containsKey("childCount")) {
			// The value must be a Long, which is what json-simple yields for whole numbers; any
			// other type makes the cast throw.
			long child = (Long) counts.get("childCount");
			observation.setChildCount(child);
		}
		if (counts.containsKey("statementCount")) {
			long statement = (Long) counts.get("statementCount");
			observation.setStatementCount(statement);
		}
	}
}
