/*
 * Observation viewer built on TapestryActivity: the page id comes from saved state, from the page
 * itself through viewPage, or from the intent in initPage, and it is inserted into the obs init
 * and reload scripts. The page calls back through the "native" bridge to open the gallery, start
 * editing, close after a delete or update the previous and next buttons. The previous and next
 * buttons start disabled and change only when the page reports their state.
 */
package com.weltalia.tapestrymobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewObservation extends TapestryActivity {

	private int pageId = 0;
	
	public ViewObservation() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, which only restores session fields, so the page id is read
		// from the same bundle here.
		restorePageId(savedInstanceState);
		searchView.setVisibility(View.GONE);
		actionBarNextButton.setVisibility(View.VISIBLE);			
		actionBarPrevButton.setVisibility(View.VISIBLE);			
		actionBarOverflowButton.setVisibility(View.GONE);

		actionBarPlusButton.setVisibility(View.GONE);
		actionBarPrevButton.setEnabled(false);
		actionBarNextButton.setEnabled(false);
		
		actionBarPrevButton.setOnClickListener(new PrevClickListener(this));
		actionBarNextButton.setOnClickListener(new NextClickListener(this));
		actionBarHomeButton.setOnClickListener(new CloseClickListener(this));
	}

	@Override
	protected void addJsBridge() {
		// The page reaches this activity's @Keep methods under the name native.
		webView.addJavascriptInterface(this, "native");		
	}

	@Keep public void showGallery(String json) {
		Intent i = new Intent(this, ViewMediaGallery.class);
		i.putExtra("JSON", json);
		// Clearing the foreground flags before leaving means returning from the gallery or the
		// editor does not lock.
		clearForeground();
		startActivity(i);
	}
	
	/**
	 * Called by the page as it moves between observations, so a later edit or reload uses the page
	 * being shown.
	 */
	@Keep public void viewPage(int pageId) {
		this.pageId = pageId;
	}

	@Keep public void editPage(int id) {
		Crashlytics.log(Log.INFO, "Tapestry-ViewObservation", "Editing page " + pageId);
		Intent i = new Intent(this, EditObservation.class);
		i.putExtra("page_id", pageId);
		clearForeground();
		startActivity(i);
	}

	@Keep public void deletedPage() {
		finishWithoutLock();
	}	

	@Keep public void setPrevNextButtonsEnabled(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			final boolean nextEnabled = obj.getBoolean("next");
			final boolean prevEnabled = obj.getBoolean("previous");
			// Bridge calls arrive off the UI thread, so button changes are handed to
			// runOnUiThread. Example: {"next":true,"previous":false} enables only next; a missing
			// key logs the JSONException and leaves both buttons unchanged.
			runOnUiThread(new ButtonStateUpdater(this, prevEnabled, nextEnabled));
		} catch (JSONException e) {
			Crashlytics.logException(e);
		}
	}
	
	@Override 
	protected void onSaveInstanceState(Bundle outState) 
	{ 
	    super.onSaveInstanceState(outState);
	    outState.putInt("tapestry.page_id", pageId);
	}	
	
	protected void restorePageId(Bundle savedInstanceState) {
		// Only fills a still-unset id, so a value already held in memory wins over the bundle.
		if (pageId == 0 && savedInstanceState != null) {
			pageId = savedInstanceState.getInt("tapestry.page_id", 0);
		}		
	}

	@Override
	protected void initPage() {
		// An id in the intent overrides any restored one; without either, the page cannot load, so
		// a missing id throws.
		if (getIntent().hasExtra("page_id")) {
			pageId = getIntent().getIntExtra("page_id", 0);
		}
		if (pageId == 0) {
			throw new RuntimeException("ViewObservation not passed a page_id");
		}
		pushCurrentUser();
		runJavascript("tapestry.obs.init({'page_id': "+pageId+"})");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// If the resume locked the app, the reload is skipped; otherwise a resume after a pause
		// (active false) pushes the user again and reloads the current page.
		if (handleResumeLock())
			return;
		if (!active) {
			pushCurrentUser();
			runJavascript("tapestry.obs.reload({'page_id': "+pageId+"})");
		}
	}

}
