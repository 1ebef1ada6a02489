/*
 * Tests the reading side of the app: the observation list, a single observation, the media
 * gallery, the picture viewer, the video player, how MediaItem tells videos apart and how
 * BitmapLoader samples. Each test logs in and then drives activities built with Robolectric. It
 * checks three things: the scripts each step sends to the page, read with Pages.scripts; the
 * intents each screen starts; and view state. pageWithMedia uploads a picture and a video and
 * saves them as a page, so the gallery and video tests work with real server URLs. galleryJson
 * turns that page into the JSON the gallery screen takes.
 */
package com.weltalia.tapestrymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Extends AppTestBase, so each test gets a new server and a reset session; any helper that builds
 * auth needs a login first.
 */
public class ReadingJobsTest extends AppTestBase {

	/** A page on the server with a picture and a video, as a user saved it. */
	JSONObject pageWithMedia() throws Exception {
		// The auth query is built from the session's ids and login key, so this helper must run
		// after loggedIn.
		String auth = Pages.auth(session);
		// Both files go under post key k1, picture first and video second; the video test relies
		// on this order when it takes media index 1 as the video.
		Pages.upload(server, auth, "k1", "swing.png", Pages.png(640, 480));
		Pages.upload(server, auth, "k1", "song.mp4", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		// The page id from the save reply is used to fetch the page back, so callers see each
		// media entry with the url, thumbnail and type the server gives it.
		Object pageId = Pages.call(server, "method=save_page&" + auth + "&post_key=k1&page_id=0&mode=publish&title=Swing&children=101").get("page_id");
		return (JSONObject) Pages.call(server, "method=get_page&" + auth + "&page_id=" + pageId).get("page");
	}

	/**
	 * Builds one gallery item per page media entry. Each item keeps url and type, and takes the
	 * entry's thumbnail as its image. selectedIndex chooses the item to open first; for example, 1
	 * picks the video.
	 */
	static String galleryJson(JSONObject page, int selected) {
		JSONArray items = new JSONArray();
		for (Object media : (JSONArray) page.get("media")) {
			JSONObject item = new JSONObject();
			item.put("url", ((JSONObject) media).get("url"));
			item.put("image", ((JSONObject) media).get("thumbnail"));
			item.put("type", ((JSONObject) media).get("type"));
			items.add(item);
		}
		JSONObject json = new JSONObject();
		json.put("items", items);
		json.put("selectedIndex", selected);
		return json.toJSONString();
	}

	@Test
	public void listSearchesRefreshesAndOpens() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		ListObservations list = Robolectric.buildActivity(ListObservations.class).setup().get();
		// On its first load the list sends the current user and then asks for a forced refresh.
		assertEquals(Arrays.asList("tapestry.api.setCurrentUser('" + session.currentUserEncoded + "')",
				"tapestry.obsList.init({forceRefresh: true});"), Pages.loaded(list));

		list.searchView.setIconified(false);
		// The query holds an apostrophe and double quotes, so the next assertion checks that they
		// reach the script JSON-escaped and do not break the string.
		list.searchView.setQuery("Bea's \"blocks\"", true);
		String search = Pages.scripts(list).get(0);
		assertTrue(search, search.startsWith("tapestry.obsList.init({") && search.contains("\"searchString\":\"Bea's \\\"blocks\\\"\""));
		// Clearing the query and then collapsing the search view must bring back the plain forced
		// refresh.
		list.searchView.setQuery("", false);
		list.searchView.setIconified(true);
		assertEquals(Arrays.asList("tapestry.obsList.init({forceRefresh: true});"), Pages.scripts(list));

		ViewGroup pull = (ViewGroup) list.findViewById(R.id.ptr_layout);
		long now = SystemClock.uptimeMillis();
		// A touch down followed 50 ms later by a move of half the layout height is the pull this
		// test uses to start a refresh; for a height of 800 the finger moves from y 5 to y 405.
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 5 + pull.getHeight() / 2, 0));
		assertEquals(Arrays.asList("tapestry.obsList.pullToRefresh()"), Pages.scripts(list));
		// The pull layout's second child is taken as the refresh indicator, and it must be visible
		// while the refresh runs.
		View indicator = pull.getChildAt(1);
		assertEquals(View.VISIBLE, indicator.getVisibility());
		// This is the page reporting that the list has loaded; draining the looper lets any queued
		// completion run before visibility is checked.
		list.finishedLoadingObsList();
		Pages.scripts(list);
		assertEquals(View.GONE, indicator.getVisibility());

		list.actionBarPlusButton.performClick();
		assertEquals(EditObservation.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		list.viewPage(42);
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(ViewObservation.class.getName(), view.getComponent().getClassName());
		// viewPage passes the page id as the int extra page_id; the default of 0 would show that
		// it is missing.
		assertEquals(42, view.getIntExtra("page_id", 0));
	}

	@Test
	public void oneObservationMovesEditsDeletesAndReloads() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		ActivityController<ViewObservation> controller = Robolectric.buildActivity(ViewObservation.class, new Intent().putExtra("page_id", 7)).setup();
		ViewObservation screen = controller.get();
		// Index 1 is the obs init script with the intent's page id; the script at index 0 is not
		// checked.
		assertEquals("tapestry.obs.init({'page_id': 7})", Pages.loaded(screen).get(1));

		// The page sends its navigation state as JSON; next true and previous false leave only the
		// next button enabled.
		screen.setPrevNextButtonsEnabled("{\"next\":true,\"previous\":false}");
		Pages.scripts(screen);
		assertTrue(screen.actionBarNextButton.isEnabled());
		assertFalse(screen.actionBarPrevButton.isEnabled());
		// Previous is enabled again by hand so that its click takes effect, letting both clicks be
		// checked in order.
		screen.actionBarPrevButton.setEnabled(true);
		screen.actionBarPrevButton.performClick();
		screen.actionBarNextButton.performClick();
		assertEquals(Arrays.asList("telocasta.viewPrev()", "telocasta.viewNext()"), Pages.scripts(screen));

		screen.viewPage(8);
		screen.editPage(8);
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditObservation.class.getName(), edit.getComponent().getClassName());
		assertEquals(8, edit.getIntExtra("page_id", 0));
		// The full leave-and-return lifecycle makes the screen reload page 8, the one last viewed
		// and edited, not page 7 from its intent; only the last script is checked, since the
		// return can run other scripts first.
		controller.pause().stop().restart().start().resume();
		List<String> scripts = Pages.scripts(screen);
		assertEquals("tapestry.obs.reload({'page_id': 8})", scripts.get(scripts.size() - 1));

		// deletedPage must finish the screen; a second screen then checks that the home button
		// finishes it as well.
		screen.deletedPage();
		assertTrue(screen.isFinishing());
		ViewObservation other = Robolectric.buildActivity(ViewObservation.class, new Intent().putExtra("page_id", 7)).setup().get();
		other.actionBarHomeButton.performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void galleryShowsThumbnailsAndOpensPictureAndVideo() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		JSONObject page = pageWithMedia();
		ViewObservation screen = Robolectric.buildActivity(ViewObservation.class, new Intent().putExtra("page_id", 1)).setup().get();
		screen.showGallery(galleryJson(page, 1));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(ViewMediaGallery.class.getName(), intent.getComponent().getClassName());

		ActivityController<ViewMediaGallery> controller = Robolectric.buildActivity(ViewMediaGallery.class, intent).setup();
		ViewMediaGallery gallery = controller.get();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.view_pager);
		// With selectedIndex 1, the pager opens on the video.
		assertEquals(1, pager.getCurrentItem());
		// Thumbnails load in the background, so the test polls until the video's view exists and
		// then checks that its drawable is set.
		waitFor(() -> findTagged(pager, true) != null);
		assertNotNull(((ImageView) findTagged(pager, true)).getDrawable());

		// Moving to item 0 brings in the picture's view; clicking the picture opens ViewPicture,
		// and clicking the video opens ViewVideo.
		pager.setCurrentItem(0);
		waitFor(() -> findTagged(pager, false) != null);
		gallery.imageClicked(findTagged(pager, false));
		Intent picture = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ViewPicture.class.getName(), picture.getComponent().getClassName());
		gallery.imageClicked(findTagged(pager, true));
		assertEquals(ViewVideo.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());

		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// A gallery rebuilt from saved state alone, with no JSON extra, stays open; the empty
		// gallery below does not.
		ViewMediaGallery restored = Robolectric.buildActivity(ViewMediaGallery.class).setup(saved).get();
		assertFalse(restored.isFinishing());

		ViewPicture viewer = Robolectric.buildActivity(ViewPicture.class, picture).setup().get();
		ViewGroup zoomable = (ViewGroup) viewer.findViewById(R.id.zoomable_image);
		// The viewer adds its one image view only once decoding ends; the intrinsic width then
		// matches the 640-pixel uploaded picture.
		waitFor(() -> zoomable.getChildCount() == 1);
		assertEquals(640, ((ImageView) zoomable.getChildAt(0)).getDrawable().getIntrinsicWidth());

		// An empty items list makes the gallery finish at once.
		ViewMediaGallery empty = Robolectric.buildActivity(ViewMediaGallery.class,
				new Intent().putExtra("JSON", "{\"items\":[],\"selectedIndex\":0}")).setup().get();
		assertTrue(empty.isFinishing());
	}

	/** The gallery image whose media item (its tag) is a video, or a picture. */
	static View findTagged(ViewGroup root, boolean video) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child.getTag() instanceof MediaItem && ((MediaItem) child.getTag()).isVideo() == video) {
				return child;
			}
			if (child instanceof ViewGroup && findTagged((ViewGroup) child, video) != null) {
				return findTagged((ViewGroup) child, video);
			}
		}
		return null;
	}

	@Test
	public void videoPlaysAFileOrDownloadsAndShowsServerErrors() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		// Media index 1 is the video, given the upload order in pageWithMedia.
		JSONObject video = (JSONObject) ((JSONArray) pageWithMedia().get("media")).get(1);

		MediaItem local = new MediaItem();
		local.url = "file:/sdcard/clip.mp4";
		ViewVideo player = Robolectric.buildActivity(ViewVideo.class, new Intent().putExtra("media", local)).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A file: url plays straight from the device; after idling, the video view holds that uri
		// and no download happens.
		assertEquals("file:/sdcard/clip.mp4", shadowOf(player.videoView).getVideoURIString());

		MediaItem remote = new MediaItem();
		remote.url = (String) video.get("url");
		// A server url first shows the download dialog; once the video view has a uri, the saved
		// file must match the uploaded bytes and progress must stand at 10000.
		ViewVideo downloader = Robolectric.buildActivity(ViewVideo.class, new Intent().putExtra("media", remote)).setup().get();
		assertTrue(downloader.downloadDialog.isShowing());
		waitFor(() -> shadowOf(downloader.videoView).getVideoURIString() != null);
		assertEquals(Arrays.toString(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }), Arrays.toString(java.nio.file.Files.readAllBytes(downloader.videoFile.toPath())));
		assertEquals(10000, downloader.downloadDialog.getProgress());

		// A file the server does not have makes the download fail.
		remote.url = server.address() + "/media/missing.mp4";
		ActivityController<ViewVideo> failingController = Robolectric.buildActivity(ViewVideo.class, new Intent().putExtra("media", remote)).setup();
		ViewVideo failing = failingController.get();
		// Waits for an alert that is not the download dialog, meaning the error alert; the player
		// stays open until its positive button is tapped.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != failing.downloadDialog);
		assertFalse(failing.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(failing.isFinishing());
		// After the player finishes, destroying it must start no other screen.
		failingController.pause().stop().destroy();
		assertEquals(null, shadowOf(failing).getNextStartedActivity());

		ViewVideo cancelled = Robolectric.buildActivity(ViewVideo.class, new Intent().putExtra("media", remote)).setup().get();
		// Cancelling the download dialog finishes the player.
		cancelled.downloadDialog.cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void mediaItemsTellVideosByTypeThenByName() {
		// An explicit type wins over the name, so an .mp4 path typed as image is not a video;
		// without a type the extension decides, in any letter case, and .3gp counts as video too.
		MediaItem gallery = new MediaItem("/sdcard/clip.mp4");
		gallery.type = "image";
		assertFalse(gallery.isVideo());
		assertTrue(new MediaItem("/sdcard/Clip.MP4").isVideo());
		assertTrue(new MediaItem("http://school/media/clip.3gp", "3", "9", "").isVideo());
		assertFalse(new MediaItem("/sdcard/photo.jpg").isVideo());
	}

	@Test
	public void bitmapLoaderSamplesDownToTheRequestedSize() throws Exception {
		File file = File.createTempFile("big", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(Pages.png(400, 300));
		}
		// A 400x300 PNG asked for at 100x100 comes back 133 wide, which is 400 divided by 3; asked
		// for at 400x400 it keeps its full width.
		assertEquals(133, BitmapLoader.decodeSampledBitmap(file.getPath(), 100, 100).getWidth());
		assertEquals(400, BitmapLoader.decodeSampledBitmap(file.getPath(), 400, 400).getWidth());
	}
}
