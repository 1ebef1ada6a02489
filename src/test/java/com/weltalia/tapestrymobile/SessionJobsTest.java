/*
 * Tests the session side of the app: login, locking on leave, pin unlock, restoring a saved
 * session, logout, switch user, the three settings outcomes, the fake exit, page alerts and
 * external links. Each test runs against a new server with a reset session. Logins go through
 * LockScreen.loggedIn with the user JSON the server returns, encoded by Pages.encode.
 * Pages.keyWorks asks the server whether the session's login key is still accepted, and the tests
 * use it to see when a lock has reached the server. Lifecycles are driven through Robolectric
 * controllers, and the intents that screens start are read back through their shadows.
 */
package com.weltalia.tapestrymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SessionJobsTest extends AppTestBase {
	@Test
	public void logInSavesTheSessionAndOpensTheList() throws Exception {
		LockScreen screen = Robolectric.buildActivity(LockScreen.class).setup().get();
		assertEquals(Arrays.asList("tapestry.login.init()"), Pages.loaded(screen));
		screen.requestVersionLabel();
		// Only the label's prefix is fixed; the rest of the version text may vary.
		assertTrue(Pages.scripts(screen).get(0).startsWith("tapestry.login.setVersionLabel('Version A-1.0-"));

		// A login with the server's user must start the list and finish the lock screen.
		screen.loggedIn(Pages.login(server, "staff@hilltop.test", "staff-pass"));
		assertEquals(ListObservations.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// The staff user logs in as id 12 in school 7, and the id is also stored in the lock
		// screen's preferences under tapestry.user_id.
		assertEquals(12, session.userId);
		assertEquals(7, session.schoolId);
		assertEquals(12, screen.getPreferences(0).getInt("tapestry.user_id", 0));

		// A user JSON without user_id must raise JSONException rather than be accepted.
		try {
			screen.loggedIn(Pages.encode(new org.json.simple.JSONObject()));
			fail("a user without user_id was taken");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void leavingAScreenLocksAndThePinUnlocksTheSameUser() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		// The key is kept so that after the unlock the test can check a new key was issued.
		final String key = session.getLoginKey();
		ActivityController<ListObservations> list = open(ListObservations.class, null);
		assertTrue(Pages.keyWorks(server, Pages.auth(session)));

		list.pause().stop();
		// The server learns of the lock in the background, so the test polls until it refuses the
		// key.
		waitFor(() -> !Pages.keyWorks(server, Pages.auth(session)));
		list.restart().start().resume();
		Intent lock = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(LockScreen.class.getName(), lock.getComponent().getClassName());

		LockScreen screen = Robolectric.buildActivity(LockScreen.class, lock).setup().get();
		List<String> scripts = Pages.loaded(screen);
		// A lock screen for a known user first sends that user to the page and then inits login.
		assertEquals("tapestry.api.setCurrentUser('" + session.currentUserEncoded + "')", scripts.get(0));
		assertEquals("tapestry.login.init()", scripts.get(1));

		// The unlock form's pin login for user 12, called directly.
		org.json.simple.JSONObject unlocked = Pages.call(server, "method=pin_login&user_id=12&pin=2222");
		// As a non-root screen the lock screen sits over the list, so unlocking only finishes it
		// and starts nothing.
		shadowOf(screen).setIsTaskRoot(false);
		screen.loggedIn(Pages.encode((org.json.simple.JSONObject) unlocked.get("user")));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(screen.isFinishing());
		assertFalse(key.equals(session.getLoginKey()));
		assertTrue(Pages.keyWorks(server, Pages.auth(session)));

		// Returning to the list now resends the current user and refreshes, with no new lock.
		list.pause().stop().restart().start().resume();
		assertEquals(Arrays.asList("tapestry.api.setCurrentUser('" + session.currentUserEncoded + "')",
				"tapestry.obsList.init({forceRefresh: true});"), Pages.scripts(list.get()));
	}

	@Test
	public void aNewProcessRestoresTheSavedSession() throws Exception {
		loggedIn("parent@hilltop.test", "parent-pass");
		String encoded = session.currentUserEncoded;
		// Clearing the in-memory session acts like a new process; the lock screen must restore
		// user 13 from saved preferences, hand that user to the page, and leave the restored key
		// refused by the server.
		session.reset();

		LockScreen screen = Robolectric.buildActivity(LockScreen.class).setup().get();
		assertEquals(13, session.userId);
		assertEquals(Arrays.asList("tapestry.api.setCurrentUser('" + encoded + "')", "tapestry.login.init()"), Pages.loaded(screen));
		waitFor(() -> !Pages.keyWorks(server, Pages.auth(session)));
	}

	@Test
	public void logOutFromTheMenuClearsTheSession() throws Exception {
		LockScreen first = loggedIn("staff@hilltop.test", "staff-pass");
		ListObservations list = open(ListObservations.class, null).get();
		choose(list, "Log Out");
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The Log Out item marks its intent with INTENT_LOGOUT set to true.
		assertTrue(intent.getBooleanExtra("INTENT_LOGOUT", false));

		LockScreen screen = Robolectric.buildActivity(LockScreen.class, intent).setup().get();
		// A lock screen opened with that extra inits login in logout mode, clears the in-memory
		// session and removes the saved user id.
		assertEquals(Arrays.asList("tapestry.login.init({'action': 'logout'})"), Pages.loaded(screen));
		assertEquals(0, session.userId);
		assertNull(session.userJson);
		assertFalse(first.getPreferences(0).contains("tapestry.user_id"));
	}

	@Test
	public void switchUserLocksAndAnotherUserGetsAFreshList() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		String staffAuth = Pages.auth(session);
		ListObservations list = open(ListObservations.class, null).get();
		choose(list, "Switch User");
		// Switch User locks in the background, so the test polls until the staff key is refused.
		waitFor(() -> !Pages.keyWorks(server, Pages.auth(session)));
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(LockScreen.class.getName(), intent.getComponent().getClassName());

		// The unlock form's Switch user button: native.logOut(), then the login form.
		LockScreen screen = Robolectric.buildActivity(LockScreen.class, intent).setup().get();
		Pages.loaded(screen);
		shadowOf(screen).setIsTaskRoot(false);
		// Logging out before a new login lets a different user take over.
		screen.logOut();
		screen.loggedIn(Pages.login(server, "manager@hilltop.test", "manager-pass"));
		Intent fresh = shadowOf(screen).getNextStartedActivity();
		assertEquals(ListObservations.class.getName(), fresh.getComponent().getClassName());
		// The list for the new user carries exactly FLAG_ACTIVITY_CLEAR_TOP and no other flag.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, fresh.getFlags());
		// The manager logs in as id 11, which replaces the saved id, and the staff key stays
		// refused.
		assertEquals(11, session.userId);
		assertEquals(11, screen.getPreferences(0).getInt("tapestry.user_id", 0));
		assertFalse(Pages.keyWorks(server, staffAuth));
	}

	@Test
	public void parentsAreNotOfferedSwitchUser() throws Exception {
		loggedIn("parent@hilltop.test", "parent-pass");
		ListObservations list = open(ListObservations.class, null).get();
		android.widget.ListView items = (android.widget.ListView) list.menuPopup.getContentView();
		// A parent's menu has two items, with Settings second, so Switch User is left out.
		assertEquals(2, items.getAdapter().getCount());
		assertEquals("Settings", items.getAdapter().getItem(1));
	}

	@Test
	public void settingsSaveAndTheirThreeOutcomes() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		ViewSettings settings = open(ViewSettings.class, null).get();
		settings.bottomBarRightButtonClicked(null);
		// The bottom bar's right button asks the page to save the settings.
		assertEquals(Arrays.asList("tapestry.settings.save()"), Pages.scripts(settings));

		settings.settingsChangedPin();
		// Confirming the pin-change alert and idling must start the lock screen without
		// INTENT_LOGOUT and finish settings, locking the user without logging them out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent lock = shadowOf(settings).getNextStartedActivity();
		assertEquals(LockScreen.class.getName(), lock.getComponent().getClassName());
		assertFalse(lock.hasExtra("INTENT_LOGOUT"));
		assertTrue(settings.isFinishing());

		// Each outcome needs a new settings screen, because the previous one has finished.
		settings = open(ViewSettings.class, null).get();
		settings.settingsChangedLoginDetails();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A change of login details instead logs the user out after confirming.
		assertTrue(shadowOf(settings).getNextStartedActivity().getBooleanExtra("INTENT_LOGOUT", false));

		settings = open(ViewSettings.class, null).get();
		// When login details are unchanged, settings just finishes and starts nothing.
		settings.settingsDidNotChangeLoginDetails();
		assertTrue(settings.isFinishing());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void fakeExitAndEnterLocksTheScreenBelow() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		ActivityController<ListObservations> list = open(ListObservations.class, null);
		list.get().fakeExitAndEnterApp();
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(FakeExitAndEnter.class.getName(), intent.getComponent().getClassName());

		FakeExitAndEnter fake = Robolectric.buildActivity(FakeExitAndEnter.class, intent).setup().get();
		// Stopping the list while the fake screen is on top and then idling lets that screen's
		// queued finish run.
		list.pause().stop();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(fake.isFinishing());
		// On return the list starts the lock screen, as it would after the app was really left.
		list.restart().start().resume();
		assertEquals(LockScreen.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pageAlertsAnswerThePageAndExternalLinksLeaveTheApp() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		ViewObservation screen = open(ViewObservation.class, new Intent().putExtra("page_id", 5)).get();
		screen.showAlert("Delete observation", "Delete it?", "Delete", "Cancel");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button answers the page with true and the negative button with false, one
		// script per alert.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("telocasta.confirmResult(true)"), Pages.scripts(screen));
		screen.showAlert("Delete observation", "Delete it?", "Delete", "Cancel");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(Arrays.asList("telocasta.confirmResult(false)"), Pages.scripts(screen));

		// A url with the external: prefix is taken over by the app and opened without the prefix
		// through ACTION_VIEW; the bundled index page is not taken over and loads in the WebView.
		assertTrue(shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, "external:http://example.org/help"));
		Intent external = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("http://example.org/help", external.getDataString());
		assertFalse(shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, "file:///android_asset/index.html"));
	}
}
