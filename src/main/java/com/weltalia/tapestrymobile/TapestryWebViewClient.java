/*
 * Steers page loading in the activity's WebView. A URL prefixed with "external:" has that prefix
 * removed and is opened by an outside app through an ACTION_VIEW intent. Every finished load
 * initialises the page in the activity and flags it as loaded, and load errors are written to the
 * Crashlytics log.
 */
package com.weltalia.tapestrymobile;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;

class TapestryWebViewClient extends WebViewClient {

    final TapestryActivity activity;

    TapestryWebViewClient(TapestryActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        if (url.startsWith("external:")) {
            String externalUrl = url.replaceFirst("external:", "");
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(externalUrl));
            this.activity.startActivity(intent);
            handled = true;
        }
        // Returning false lets the WebView load any URL without the prefix itself.
        return handled;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // initPage runs before pageLoaded is set, on every finished load.
        activity.initPage();
        activity.pageLoaded = true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Crashlytics.log(Log.ERROR, "Tapestry-TapestryActivity-WebViewError", "Webview error " + errorCode + " " + description + " for " + failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
