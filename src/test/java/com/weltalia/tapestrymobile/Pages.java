package com.weltalia.tapestrymobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/** Plays the WebView's part: finishes the page load and reads the scripts native code ran. */
class Pages {
	static final String INDEX = "file:///android_asset/index.html";

	/** Tells the activity that index.html finished loading, as the WebView does. */
	static List<String> loaded(TapestryActivity activity) {
		WebView webView = activity.webView;
		shadowOf(webView).getWebViewClient().onPageFinished(webView, INDEX);
		return scripts(activity);
	}

	/** Runs the main looper's tasks and returns each script loaded into the page meanwhile. */
	static List<String> scripts(TapestryActivity activity) {
		List<String> scripts = new ArrayList<String>();
		String last = shadowOf(activity.webView).getLastLoadedUrl();
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			String url = shadowOf(activity.webView).getLastLoadedUrl();
			if (url != last && url.startsWith("javascript:")) {
				scripts.add(url.substring("javascript:".length()));
			}
			last = url;
		}
		return scripts;
	}
}
