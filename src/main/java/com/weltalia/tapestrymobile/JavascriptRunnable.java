/*
 * When run, evaluates the script in the activity's web view by loading it as a "javascript:" URL.
 */
package com.weltalia.tapestrymobile;

class JavascriptRunnable implements Runnable {
	final TapestryActivity activity;
	final String script;
	
	JavascriptRunnable(TapestryActivity activity, String script) {
		this.activity = activity;
		this.script = script;
	}
	
	@Override
	public void run() {
		activity.webView.loadUrl("javascript:" + script);
	}
}
