package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting service: it writes what the app reports to
 * android.util.Log and sends nothing anywhere.
 */
public class Crashlytics {
	private static final Crashlytics instance = new Crashlytics();

	public final Core core = new Core();

	public static Crashlytics getInstance() {
		return instance;
	}

	public static void log(int priority, String tag, String message) {
		instance.core.log(priority, tag, message);
	}

	public static void logException(Throwable throwable) {
		instance.core.logException(throwable);
	}

	public static class Core {
		public void log(int priority, String tag, String message) {
			Log.println(priority, tag, String.valueOf(message));
		}

		public void logException(Throwable throwable) {
			Log.e("Crashlytics", "Logged exception", throwable);
		}
	}
}
