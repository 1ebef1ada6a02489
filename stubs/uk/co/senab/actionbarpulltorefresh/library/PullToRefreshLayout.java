/*
 * Starts the attacher's refresh when a drag falls more than a quarter of the layout's height while
 * the first child cannot scroll up and no refresh is running.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Stand-in for the pull-to-refresh layout: it wraps one scrolling view, and a pull down of a
 * quarter of its height while that view is at its top starts a refresh.
 */
public class PullToRefreshLayout extends FrameLayout {
	private PullToRefreshAttacher attacher;
	private PullToRefreshAttacher.OnRefreshListener listener;
	private float downY;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPullToRefreshAttacher(PullToRefreshAttacher attacher, PullToRefreshAttacher.OnRefreshListener listener) {
		this.attacher = attacher;
		this.listener = listener;
		ProgressBar indicator = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		indicator.setIndeterminate(true);
		indicator.setVisibility(View.GONE);
		addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
		attacher.indicator = indicator;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pulled(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		pulled(event);
		return true;
	}

	private boolean pulled(MotionEvent event) {
		if (attacher == null || attacher.refreshing) {
			return false;
		}
		View content = getChildAt(0);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& !content.canScrollVertically(-1) && event.getY() - downY > getHeight() / 4f) {
			attacher.start(content, listener);
			return true;
		}
		return false;
	}
}
