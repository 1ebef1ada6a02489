package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the pull-to-refresh attacher, under the names the app calls: a(activity) makes
 * one, PullToRefreshLayout starts a refresh when pulled, and c() ends it.
 */
public class c {
	View indicator;
	boolean refreshing;

	public static c a(Activity activity) {
		return new c();
	}

	/** Ends the refresh and hides the indicator. */
	public void c() {
		refreshing = false;
		if (indicator != null) {
			indicator.setVisibility(View.GONE);
		}
	}

	void start(View view, e listener) {
		refreshing = true;
		indicator.setVisibility(View.VISIBLE);
		listener.a(view);
	}

	/** Told when a pull starts a refresh. */
	public interface e {
		void a(View view);
	}
}
