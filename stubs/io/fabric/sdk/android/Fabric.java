package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric kit loader: it only notes in android.util.Log which kits were started.
 */
public class Fabric {
	public static void with(Context context, Object... kits) {
		for (Object kit : kits) {
			Log.i("Fabric", "Started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
		}
	}
}
