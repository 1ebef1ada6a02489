package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the pull-to-refresh attacher: get(activity) makes one, PullToRefreshLayout starts
 * a refresh when pulled, and setRefreshComplete() ends it.
 */
public class PullToRefreshAttacher {
	View indicator;
	boolean refreshing;

	public static PullToRefreshAttacher get(Activity activity) {
		return new PullToRefreshAttacher();
	}

	/** Ends the refresh and hides the indicator. */
	public void setRefreshComplete() {
		refreshing = false;
		if (indicator != null) {
			indicator.setVisibility(View.GONE);
		}
	}

	void start(View view, OnRefreshListener listener) {
		refreshing = true;
		indicator.setVisibility(View.VISIBLE);
		listener.onRefreshStarted(view);
	}

	/** Told when a pull starts a refresh. */
	public interface OnRefreshListener {
		void onRefreshStarted(View view);
	}
}
