package com.weltalia.tapestrymobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Each test gets a fresh stand-in server on a free port and a fresh session. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	StandInServer server;
	final UserSession session = UserSession.getInstance();

	@Before
	public void startServer() throws Exception {
		server = new StandInServer(0);
		session.reset();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs the user in through LockScreen, as the login form does. */
	LockScreen loggedIn(String email, String password) throws Exception {
		LockScreen screen = Robolectric.buildActivity(LockScreen.class).setup().get();
		Pages.loaded(screen);
		screen.loggedIn(Pages.login(server, email, password));
		shadowOf(screen).getNextStartedActivity();
		return screen;
	}

	<T extends TapestryActivity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		Pages.loaded(controller.get());
		return controller;
	}

	/** Taps the menu or popup item with this label, as its list hands the tap on. */
	static <T extends TapestryActivity & android.widget.AdapterView.OnItemClickListener> void choose(T screen, String label) {
		android.view.View item = screen.getLayoutInflater().inflate(R.layout.customactionbarlistitem, null);
		((android.widget.TextView) item.findViewById(R.id.custom_actionbar_itemtext)).setText(label);
		screen.onItemClick(null, item, 0, 0);
	}

	static void waitFor(Check check) throws Exception {
		for (int i = 0; i < 100 && !check.done(); i++) {
			Thread.sleep(50);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertTrue(check.done());
	}

	interface Check {
		boolean done() throws Exception;
	}
}
