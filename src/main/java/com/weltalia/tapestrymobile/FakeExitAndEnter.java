package com.weltalia.tapestrymobile;

import android.app.Activity;
import android.os.Handler;

/**
 * Opens over the current screen and finishes itself, so the screen below stops and resumes as
 * if the app had been left and entered again.
 */
public class FakeExitAndEnter extends Activity {
	@Override
	protected void onResume() {
		super.onResume();
		new Handler().post(new FinishActivityRunnable(this));
	}
}
