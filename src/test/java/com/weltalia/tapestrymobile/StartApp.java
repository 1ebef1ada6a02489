package com.weltalia.tapestrymobile;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The app's start here: the stand-in server, then LockScreen, the launcher, under Robolectric.
 * Run by the README's start command (mvn -q test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer(Integer.getInteger("port", 0));
		System.out.println("Stand-in server: " + server.address() + "/api");
		LockScreen screen = Robolectric.buildActivity(LockScreen.class).setup().get();
		System.out.println("LockScreen loaded: " + shadowOf(screen.webView).getLastLoadedUrl());
		for (String script : Pages.loaded(screen)) {
			System.out.println("LockScreen ran: " + script);
		}
		server.stop();
	}
}
