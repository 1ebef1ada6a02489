/*
 * Settings screen on TapestryActivity with the action bar hidden and the bottom bar shown; the
 * right bottom button asks the page to save. The page then reports one of three results through
 * the "native" bridge: no login change closes the screen without locking, a login change shows a
 * dialog that logs out, and a PIN change shows a dialog that locks the app.
 */
package com.weltalia.tapestrymobile;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;

public class ViewSettings extends TapestryActivity {
	
	public ViewSettings() {
		super();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchView.setVisibility(View.GONE);
		// Hide the action bar in here
		actionBar.hide();
		bottomBar.setVisibility(View.VISIBLE);
		actionBarNextButton.setVisibility(View.GONE);			
		actionBarPrevButton.setVisibility(View.GONE);			
		actionBarOverflowButton.setVisibility(View.VISIBLE);
		actionBarPlusButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initPage() {
		pushCurrentUser();
		runJavascript("tapestry.settings.init()");
	}
	
	@Override
	protected void addJsBridge() {
		webView.addJavascriptInterface(this, "native");
	}

	@Keep public void settingsDidNotChangeLoginDetails() {
		finishWithoutLock();
	}

	@Keep public void settingsChangedLoginDetails() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Login details changed");
	    builder.setMessage("Your login details have been changed.You will be taken to the login screen. Please use your new details.").setCancelable(false);
	    // The dialog cannot be dismissed without OK, so a changed login always continues to
	    // LogOutListener.
	    builder.setPositiveButton("OK", new LogOutListener(this));
	    builder.create().show();
	}
	
	@Keep public void settingsChangedPin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("PIN changed");
	    builder.setMessage("Your pin has been changed. You will now be taken to the PIN entry screen. Please use your new PIN.").setCancelable(false);
	    // OK hands over to LockAppListener so the new PIN is asked for.
	    builder.setPositiveButton("OK", new LockAppListener(this));
	    builder.create().show();
	}

	@Override
	public void bottomBarRightButtonClicked(View view) {
		runJavascript("tapestry.settings.save()");
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// The lock result is not checked, so the current user is pushed to the page on every
		// resume, even one that just opened LockScreen.
		handleResumeLock();
		pushCurrentUser();
	}

}
