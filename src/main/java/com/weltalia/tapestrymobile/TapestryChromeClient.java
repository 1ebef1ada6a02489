/*
 * Sends every JavaScript console message from the WebView to the Crashlytics log at info level,
 * along with the source line it came from.
 */
package com.weltalia.tapestrymobile;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.crashlytics.android.Crashlytics;

class TapestryChromeClient extends WebChromeClient {

    final TapestryActivity activity;

    TapestryChromeClient(TapestryActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Crashlytics.log(Log.INFO, "Tapestry-Javascript", consoleMessage.message() + " from line " + consoleMessage.lineNumber());
        // Returning true marks the message as handled, so the WebView does not also print it to
        // its default console.
        return true;
    }
}
