package com.weltalia.tapestrymobile;

import android.util.Log;

/**
 * Simple wrapper around the android.util.Log class to make logging less verbose for debug purposes.
 * This way we can turn off all the logging with one boolean value.
 */
public class TapestryLog {
	/**
	 * Public and mutable: setting it to false silences all three levels everywhere.
	 */
	public static boolean enabled = true;

	public static void info(String category, String format, Object ... values) {
		if (enabled) {
			try {
				// The tag is "Tapestry" plus the category. If String.format throws, the line is
				// dropped rather than the caller failing.
				Log.i("Tapestry" + category, String.format(format, values));
			} catch (Exception e) {
				// we don't care
			}
		}
	}

	public static void error(String category, String format, Object ... values) {
		if (enabled) {
			try {
				Log.e("Tapestry" + category, String.format(format, values));
			} catch (Exception e) {
				// we don't care
			}
		}
	}

	public static void debug(String category, String format, Object ... values) {
		if (enabled) {
			try {
				Log.d("Tapestry" + category, String.format(format, values));
			} catch (Exception e) {
				// we don't care
			}
		}
	}

	/**
	 * The message is always used as a format string, so text containing % may fail to format and
	 * is then silently dropped. The tag becomes "TapestryTapestry".
	 */
	public static void debug(String format, Object ... values) {
		debug("Tapestry", format, values);
	}

	public static void info(String format, Object ... values) {
		info("Tapestry", format, values);
	}

	public static void error(String format, Object ... values) {
		error("Tapestry", format, values);
	}
}
