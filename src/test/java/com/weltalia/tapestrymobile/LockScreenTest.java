/*
 * Checks that a newly built lock screen loads the bundled index page into its WebView and that,
 * once the page reports it has finished, only the login init script runs.
 */
package com.weltalia.tapestrymobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
	@Test
	public void startsAndLoadsThePage() {
		LockScreen screen = Robolectric.buildActivity(LockScreen.class).setup().get();
		assertEquals(Pages.INDEX, shadowOf(screen.webView).getLastLoadedUrl());
		// Pages.loaded fires onPageFinished and drains the main looper, so this list holds every
		// script the screen ran in reply.
		assertEquals(Arrays.asList("tapestry.login.init()"), Pages.loaded(screen));
	}
}
