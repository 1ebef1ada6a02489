/*
 * Exercises the observation editor end to end: its tabs and submit popup, adding photos and videos
 * from the camera, the gallery and other apps, and publishing through the upload queue to the test
 * server. It also covers editing a page's media, server errors, a locked account and the
 * assessment editor round trip. Results that other activities would return are injected with
 * receiveResult or by calling onActivityResult directly. Alerts are answered by clicking their
 * buttons and then draining the main looper. Scripts sent to the web view are read back through
 * Pages, and server state is checked with its list_pages and get_page methods.
 */
package com.weltalia.tapestrymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import multipick.GalleryPicker;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class WritingJobsTest extends AppTestBase {

	/**
	 * Logs in as the staff account and opens an editor with the given intent, which is a new
	 * observation when the intent is null.
	 */
	EditObservation editor(Intent intent) throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		return open(EditObservation.class, intent).get();
	}

	/**
	 * Runs every task queued on the main looper so posted UI changes and dialog results take
	 * effect before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks a button of the most recently shown alert, then drains the looper so the button's
	 * work is done.
	 */
	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/**
	 * Reads the private actionPopup and returns the items in its list adapter, which are the
	 * submit choices offered.
	 */
	static List<Object> popupItems(EditObservation editor) throws Exception {
		Field field = EditObservation.class.getDeclaredField("actionPopup");
		field.setAccessible(true);
		ListView list = (ListView) ((PopupWindow) field.get(editor)).getContentView();
		Object[] items = new Object[list.getAdapter().getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = list.getAdapter().getItem(i);
		}
		return Arrays.asList(items);
	}

	/**
	 * Creates the directory when needed, then writes the bytes to a new file and closes the stream
	 * before returning.
	 */
	static File file(File dir, String name, byte[] data) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	/** Adds a photo as the camera app would answer the editor's capture request. */
	static File takePhoto(EditObservation editor, int width, int height, int orientation) throws Exception {
		// Registers the Photos provider under the MediaStore authority, so MediaStore calls made
		// while the photo is handled reach its call method.
		Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
		editor.takePhotoButton(null);
		Intent capture = shadowOf(editor).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera app would write to the path the editor asked for, which lastUrl holds, so
		// Pages.jpeg writes an image of the given size and orientation there before the result
		// arrives.
		File photo = Pages.jpeg(new File(editor.lastUrl), width, height, orientation);
		// The result carries no data, so the editor has only the path it chose itself.
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
		idle();
		return photo;
	}

	@Test
	public void newObservationTabsCountsSubmitButtonAndDiscard() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		// Built directly so the scripts of a freshly loaded editor can be checked in order: set
		// the user, init, then show the children tab.
		EditObservation editor = Robolectric.buildActivity(EditObservation.class).setup().get();
		assertEquals(Arrays.asList("tapestry.api.setCurrentUser('" + session.currentUserEncoded + "')", "tapestry.newObs.init()",
				"tapestry.newObs.show('children')"), Pages.loaded(editor));
		assertEquals(editor.addChildrenButton, editor.selectedTab);

		editor.observationsButton.performClick();
		editor.assessmentsButton.performClick();
		assertEquals(Arrays.asList("tapestry.newObs.show('observations')", "tapestry.newObs.show('assessments')"), Pages.scripts(editor));
		assertEquals(editor.assessmentsButton, editor.selectedTab);
		// The camera tab hides the web view and shows a native scroll view in its place.
		editor.cameraButton.performClick();
		assertEquals(View.VISIBLE, editor.cameraTabScrollView.getVisibility());
		assertEquals(View.GONE, editor.webView.getVisibility());

		// Counts arrive as JSON, and the test drains the looper before reading the count views.
		editor.updateTabBar("{\"childCount\":2,\"statementCount\":1}");
		idle();
		assertEquals("2", editor.childCountView.getText().toString());
		assertEquals("1", editor.statementCountView.getText().toString());

		// While submit is not enabled, pressing it shows the child-or-title warning instead of the
		// popup.
		editor.actionBarSubmitPressed(null);
		assertEquals(editor.getString(R.string.ALERT_TITLE_SUBMIT_FAIL_CHILD_OR_TITLE_NOT_SET), title());
		click(DialogInterface.BUTTON_POSITIVE);
		editor.enableSubmitButton(true);
		idle();
		editor.actionBarSubmitPressed(null);
		// Once submit is enabled, staff are offered both Save and Publish.
		assertEquals(Arrays.asList("Save", "Publish"), popupItems(editor));

		// Back on a new observation asks whether to discard it, and confirming finishes the
		// editor.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(editor.getString(R.string.ALERT_TITLE_DISCARD_OBSERVATION), title());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void popupOffersWhatTheAccountAllows() throws Exception {
		// A parent account gets only Save, and editing an existing page (page_id 3) offers only
		// Update Now.
		loggedIn("parent@hilltop.test", "parent-pass");
		assertEquals(Arrays.asList("Save"), popupItems(open(EditObservation.class, null).get()));
		assertEquals(Arrays.asList("Update Now"), popupItems(open(EditObservation.class, new Intent().putExtra("page_id", 3)).get()));
		((org.json.JSONObject) session.userJson.get("_currentSchool")).put("assessmentsDisabled", true);
		((org.json.JSONObject) session.userJson.get("_currentSchool")).put("parentObsRequiresApproval", 0);
		// Once assessments are disabled and the parent needs no approval, the popup offers Publish
		// alone and the assessments panel is hidden.
		EditObservation editor = open(EditObservation.class, null).get();
		assertEquals(Arrays.asList("Publish"), popupItems(editor));
		assertEquals(View.GONE, editor.assessmentsHolder.getVisibility());
		// Each choice asks the page for its data with a mode word: publish, save or update.
		choose(editor, "Publish");
		assertTrue(Pages.scripts(editor).contains("telocasta.receiveMessage('request_submission_data','publish')"));
		((org.json.JSONObject) session.userJson.get("_currentSchool")).put("parentObsRequiresApproval", 1);
		// With approval required again, the parent is offered Save only.
		EditObservation approval = open(EditObservation.class, null).get();
		assertEquals(Arrays.asList("Save"), popupItems(approval));
		choose(approval, "Save");
		assertTrue(Pages.scripts(approval).contains("telocasta.receiveMessage('request_submission_data','save')"));
		EditObservation editing = open(EditObservation.class, new Intent().putExtra("page_id", 3)).get();
		choose(editing, "Update Now");
		assertTrue(Pages.scripts(editing).contains("telocasta.receiveMessage('request_submission_data','update')"));
	}

	@Test
	public void photosAreAddedResizedAndRotatedAndCanBeViewedOrDeleted() throws Exception {
		EditObservation editor = editor(null);
		// A 640 by 480 photo is kept as taken, and its file size is added to the upload total.
		File small = takePhoto(editor, 640, 480, 1);
		assertEquals(1, editor.mediaAdapter.getCount());
		assertEquals(small.getPath(), editor.mediaAdapter.items.get(0).getPath());
		assertEquals(small.length(), editor.uploader.totalBytes);

		// A 2048 by 1536 photo is replaced in the list by a new JPEG, 1024 wide, whose path holds
		// DeleteAfterUploading.
		File large = takePhoto(editor, 2048, 1536, 1);
		String resized = editor.mediaAdapter.items.get(1).getPath();
		assertFalse(resized.equals(large.getPath()));
		assertTrue(resized, resized.contains("DeleteAfterUploading") && resized.endsWith(".jpg"));
		// Only the header is decoded, so outWidth and outHeight are filled without loading pixels.
		android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(resized, bounds);
		assertEquals(1024, bounds.outWidth);

		// The picked 300 by 200 image with orientation 6 is expected back as a rotated copy, 200
		// wide and 300 high.
		File turned = Pages.jpeg(new File(editor.getCacheDir(), "turned.jpg"), 300, 200, 6);
		Intent picked = new Intent().putExtra("all_path", new String[] { turned.getPath() });
		// Calls onActivityResult directly with the gallery request code, since the picker returns
		// its paths in the all_path extra.
		editor.onActivityResult(editor.galleryRequestCode, Activity.RESULT_OK, picked);
		String rotated = editor.mediaAdapter.items.get(2).getPath();
		android.graphics.BitmapFactory.decodeFile(rotated, bounds);
		assertEquals(200, bounds.outWidth);
		assertEquals(300, bounds.outHeight);

		// Tapping a thumbnail opens a dialog: neutral shows the image in ImagePreview, and
		// positive deletes it and takes its bytes off the upload total.
		editor.mediaAdapter.getView(0, null, editor.gridContainer).performClick();
		click(DialogInterface.BUTTON_NEUTRAL);
		Intent preview = shadowOf(editor).getNextStartedActivity();
		assertEquals(ImagePreview.class.getName(), preview.getComponent().getClassName());
		assertEquals(small.getPath(), preview.getStringExtra("imageURl"));
		long before = editor.uploader.totalBytes;
		editor.mediaAdapter.getView(0, null, editor.gridContainer).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, editor.mediaAdapter.items.size());
		assertEquals(before - small.length(), editor.uploader.totalBytes);
	}

	@Test
	public void galleryAndOtherSourcePicksAndTheirSizeChecks() throws Exception {
		EditObservation editor = editor(null);
		// The positive answer to the source dialog opens the in-app gallery picker.
		editor.choosePictureFromLibraryButton(null);
		click(DialogInterface.BUTTON_POSITIVE);
		Intent gallery = shadowOf(editor).getNextStartedActivity();
		assertEquals(GalleryPicker.class.getName(), gallery.getComponent().getClassName());

		File dir = editor.getCacheDir();
		// Of an empty file, a file one byte over 100 MiB and a three-byte clip, only the clip is
		// added, and an alert says a chosen file was empty.
		File empty = file(dir, "empty.jpg", new byte[0]);
		File huge = file(dir, "huge.mp4", new byte[0]);
		// setLength makes the file that large without the test holding the bytes in memory.
		try (RandomAccessFile grow = new RandomAccessFile(huge, "rw")) {
			grow.setLength(104857601L);
		}
		File clip = file(dir, "clip.mp4", new byte[] { 1, 2, 3 });
		shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().putExtra("all_path", new String[] { empty.getPath(), huge.getPath(), clip.getPath() }));
		idle();
		assertEquals(1, editor.mediaAdapter.items.size());
		assertEquals(clip.getPath(), editor.mediaAdapter.items.get(0).getPath());
		assertEquals("One or more of your chosen pictures or videos was empty", title());

		editor.choosePictureFromLibraryButton(null);
		// The negative answer asks other apps through ACTION_GET_CONTENT.
		click(DialogInterface.BUTTON_NEGATIVE);
		Intent other = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, other.getAction());
		// The answer is a content URI whose provider gives no file path, so the editor is expected
		// to copy the stream into a file of its own.
		Robolectric.setupContentProvider(Photos.class, "photos.test");
		File source = file(dir, "source.png", Pages.png(50, 40));
		shadowOf(editor.getContentResolver()).registerInputStream(Uri.parse("content://photos.test/9"), new java.io.FileInputStream(source));
		shadowOf(editor).receiveResult(other, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos.test/9")));
		idle();
		MediaItem copied = editor.mediaAdapter.items.get(1);
		assertFalse(copied.getPath().equals(source.getPath()));
		assertTrue(new File(copied.getPath()).length() > 0);

		// Neutral on the video opens a player whose media item url is the file path with a file:
		// prefix.
		editor.mediaAdapter.getView(0, null, editor.gridContainer).performClick();
		click(DialogInterface.BUTTON_NEUTRAL);
		MediaItem played = (MediaItem) shadowOf(editor).getNextStartedActivity().getSerializableExtra("media");
		assertEquals("file:" + clip.getPath(), played.url);
	}

	/** Another app's images, as a content URI with no file path behind it. */
	public static class Photos extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		/** Its rows lack MediaStore's DATA column. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Has only a display name column, so a reader looking for a file path finds none.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_display_name" });
			cursor.addRow(new Object[] { "source.png" });
			return cursor;
		}

		/** The media provider's answer to MediaStore.scanFile. */
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// Returns the same media URI under the out key for every method.
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable("out", Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void recordedVideoIsAddedAndTheLimitIsTold() throws Exception {
		EditObservation editor = editor(null);
		editor.takeVideoButton(null);
		Intent record = shadowOf(editor).getNextStartedActivity();
		assertEquals(TakeVideoActivity.class.getName(), record.getComponent().getClassName());
		// The editor names its output file in EXTRA_OUTPUT, and the test writes three bytes there
		// as the recording.
		Uri output = record.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File video = file(new File(output.getPath()).getParentFile(), new File(output.getPath()).getName(), new byte[] { 9, 9, 9 });
		// The max-length flag makes the editor show Recording stopped, and the 3 bytes count
		// toward the upload total.
		shadowOf(editor).receiveResult(record, Activity.RESULT_OK,
				new Intent().setData(output).putExtra("recordingWasStoppedBecauseItHitMaximumLength", true));
		idle();
		assertEquals("Recording stopped", title());
		assertEquals(video.getPath(), editor.mediaAdapter.items.get(0).getPath());
		assertEquals(3, editor.uploader.totalBytes);
	}

	/** Publishes the editor's page: popup choice, the page's data, then waits for the queue. */
	void publish(EditObservation editor, String choice, String form) throws Exception {
		// Submit is enabled first so the popup offers a choice instead of the warning.
		editor.enableSubmitButton(true);
		idle();
		choose(editor, choice);
		assertEquals(View.VISIBLE, editor.mediaUploadingContainer.getVisibility());
		assertTrue(Pages.scripts(editor).contains("telocasta.receiveMessage('request_submission_data','"
				+ (choice.equals("Update Now") ? "update" : choice.toLowerCase()) + "')"));
		// Posts the page's answer with the editor's upload key appended, then waits until the
		// editor has sent the queue and finished.
		editor.submissionData(form + "&post_key=" + editor.getPageUploadKey());
		waitFor(() -> editor.isFinishing());
	}

	JSONObject lastPage() throws Exception {
		// Fetches the server's page list and loads the first entry, which the tests treat as the
		// page just written.
		JSONArray pages = (JSONArray) Pages.call(server, "method=list_pages&" + Pages.auth(session)).get("pages");
		Object id = ((JSONObject) pages.get(0)).get("page_id");
		return (JSONObject) Pages.call(server, "method=get_page&page_id=" + id + "&" + Pages.auth(session)).get("page");
	}

	@Test
	public void submitUploadsMediaWholeOrChunkedThenThePage() throws Exception {
		EditObservation editor = editor(null);
		// With chunking off, the photo goes up in one request.
		editor.setPageUploadKey("key-1");
		((org.json.JSONObject) session.userJson.get("_currentSchool")).put("CanChunkUploads", false);
		takePhoto(editor, 640, 480, 1);
		publish(editor, "Publish", "page_id=0&mode=publish&title=Sand%20castle&text=Dug&children=101,102&statements=201");
		JSONObject page = lastPage();
		assertEquals("Sand castle", page.get("title"));
		assertEquals("published", page.get("status"));
		assertEquals(2, ((JSONArray) page.get("children")).size());
		assertEquals(1, ((JSONArray) page.get("media")).size());

		((org.json.JSONObject) session.userJson.get("_currentSchool")).put("CanChunkUploads", true);
		EditObservation second = open(EditObservation.class, null).get();
		second.setPageUploadKey("key-2");
		// A file of 3 MiB plus 5 bytes with chunking on; its stored length must match exactly, so
		// no chunk may be lost or sent twice.
		File big = file(second.getCacheDir(), "long.mp4", new byte[3 * 1024 * 1024 + 5]);
		second.onActivityResult(second.galleryRequestCode, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] { big.getPath() }));
		publish(second, "Save", "page_id=0&mode=save&title=Long%20video&children=103");
		page = lastPage();
		assertEquals("draft", page.get("status"));
		JSONObject media = (JSONObject) ((JSONArray) page.get("media")).get(0);
		assertEquals("video", media.get("type"));
		// Opens the stored media URL and compares its Content-Length with the local file.
		java.net.URLConnection stored = new java.net.URL((String) media.get("url")).openConnection();
		assertEquals(big.length(), stored.getContentLengthLong());
	}

	@Test
	public void editingShowsServerMediaRemovesOneAndUpdates() throws Exception {
		EditObservation first = editor(null);
		first.setPageUploadKey("key-1");
		// Publishes two photos and one video first, so the later edit has server media to show.
		takePhoto(first, 100, 100, 1);
		takePhoto(first, 120, 100, 1);
		File clip = file(first.getCacheDir(), "clip.mp4", new byte[] { 1, 2, 3 });
		first.onActivityResult(first.galleryRequestCode, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] { clip.getPath() }));
		publish(first, "Publish", "page_id=0&mode=publish&title=Paint&children=101");
		JSONObject page = lastPage();
		Object pageId = page.get("page_id");

		EditObservation editor = open(EditObservation.class, new Intent().putExtra("page_id", ((Long) pageId).intValue())).get();
		// Rebuilds the media map a page sends: one media_ entry per item with location, page id,
		// source and thumbnail, plus photo and video counts.
		JSONObject map = new JSONObject();
		for (Object each : (JSONArray) page.get("media")) {
			JSONObject m = (JSONObject) each, entry = new JSONObject();
			entry.put("media_file_location", m.get("id"));
			entry.put("media_page_id", String.valueOf(pageId));
			entry.put("MediaSrc", m.get("url"));
			entry.put("MediaThumbSrc", m.get("thumbnail"));
			map.put("media_" + m.get("id"), entry);
		}
		map.put("PhotoCount", 2L);
		map.put("VideoCount", 1L);
		editor.setMedia(Pages.encode(map));
		idle();
		assertEquals(3, editor.mediaAdapter.getCount());
		assertEquals("3", editor.mediaCountView.getText().toString());
		List<Integer> shown = new ArrayList<Integer>();
		for (int i = 0; i < 3; i++) {
			// Collects each thumbnail's drawable resource; exactly one of the three should be the
			// video placeholder.
			ImageView view = (ImageView) editor.mediaAdapter.getView(i, null, editor.gridContainer);
			shown.add(shadowOf(view.getDrawable()).getCreatedFromResId());
		}
		assertEquals(1, java.util.Collections.frequency(shown, R.drawable.video));

		// Deletes the first item and updates under a new upload key, which leaves the page with
		// two media.
		editor.mediaAdapter.getView(0, null, editor.gridContainer).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		editor.setPageUploadKey("key-3");
		publish(editor, "Update Now", "page_id=" + pageId + "&mode=update&title=Painting&children=101");
		page = lastPage();
		assertEquals("Painting", page.get("title"));
		assertEquals("published", page.get("status"));
		assertEquals(2, ((JSONArray) page.get("media")).size());
	}

	@Test
	public void serverErrorsAndAnExpiredLoginAreShown() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		ActivityController<EditObservation> controller = open(EditObservation.class, null);
		EditObservation editor = controller.get();
		editor.enableSubmitButton(true);
		idle();
		choose(editor, "Save");
		// page_id 999 is not a page the test created, so the save fails at the server and the
		// server-failure alert appears.
		editor.submissionData("page_id=999&mode=save&title=Lost&post_key=k");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(editor.getString(R.string.ALERT_TITLE_UPLOAD_FAILED_AT_SERVER), title());
		click(DialogInterface.BUTTON_POSITIVE);
		// Dismissing that alert ends uploading and hides the upload progress container.
		assertFalse(editor.isUploading);
		assertEquals(View.GONE, editor.mediaUploadingContainer.getVisibility());

		// Locking the account on the server makes the next upload report that the screen locked.
		Pages.call(server, "method=lock&" + Pages.auth(session));
		choose(editor, "Save");
		editor.submissionData("page_id=0&mode=save&title=Found&children=101&post_key=k");
		waitFor(() -> "Screen locked during upload".equals(editor.uploadStatusView.getText().toString()));
		// Logs back in by PIN and stores the returned user record. Half a second later the editor
		// still has not finished, and only a pause and resume lets the upload go on.
		JSONObject unlocked = Pages.call(server, "method=pin_login&user_id=12&pin=2222");
		session.userJson = new org.json.JSONObject(((JSONObject) unlocked.get("user")).toJSONString());
		Thread.sleep(500);
		idle();
		assertFalse(editor.isFinishing());
		controller.pause().resume();
		waitFor(() -> editor.isFinishing());
		assertEquals("Found", lastPage().get("title"));
	}

	@Test
	public void lostNetworkWarnsAndAPausedScreenClosesOnResume() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		ActivityController<EditObservation> controller = open(EditObservation.class, null);
		EditObservation editor = controller.get();
		// Calls the receiver directly instead of broadcasting, first with no active network and
		// then with a connected Wi-Fi network.
		UploadQueue.ConnectivityReceiver receiver = editor.uploader.new ConnectivityReceiver(editor.uploader);
		shadowOf(editor.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		receiver.onReceive(editor, new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// A lost network shows the warning, and regaining it makes the warning invisible rather
		// than gone.
		assertEquals(View.VISIBLE, editor.noInternetWarning.getVisibility());
		shadowOf(editor.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
				org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		receiver.onReceive(editor, new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(View.INVISIBLE, editor.noInternetWarning.getVisibility());

		editor.clearForeground();
		controller.pause();
		// Asked to finish while paused, the editor waits and finishes only on resume.
		editor.finishWhenActive();
		assertFalse(editor.isFinishing());
		controller.resume();
		assertTrue(editor.isFinishing());
	}

	@Test
	public void assessmentsRoundTrip() throws Exception {
		EditObservation editor = editor(null);
		// The statement text holds escaped quotes, to check that they survive being passed into a
		// page script.
		editor.editAssessments("{\"statements\":[{\"id\":201,\"text\":\"Shows \\\"interest\\\"\"}],\"chosen\":[]}");
		Intent intent = shadowOf(editor).getNextStartedActivity();
		assertEquals(EditAssessments.class.getName(), intent.getComponent().getClassName());

		EditAssessments assessments = Robolectric.buildActivity(EditAssessments.class, intent).setup().get();
		List<String> scripts = Pages.loaded(assessments);
		// The JSON is passed as a double-quoted string literal, so every quote and backslash gains
		// one more level of escaping.
		assertEquals("tapestry.newObs.editAssessments(\"{\\\"statements\\\":[{\\\"id\\\":201,\\\"text\\\":\\\"Shows \\\\\\\"interest\\\\\\\"\\\"}],\\\"chosen\\\":[]}\")",
				scripts.get(1));
		// The right-hand button asks the page for its chosen statements, and doneEditAssessments
		// then finishes with them as the result.
		assessments.bottomBarRightButtonClicked(null);
		assertEquals(Arrays.asList("tapestry.newObs.doneEditAssessments()"), Pages.scripts(assessments));
		assessments.doneEditAssessments("[201]");
		assertTrue(assessments.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(assessments).getResultCode());

		// Feeding that result to the editor sends the chosen list to its page, in single quotes.
		shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, shadowOf(assessments).getResultIntent());
		assertEquals(Arrays.asList("tapestry.newObs.updateAssessments('[201]')"), Pages.scripts(editor));
	}
}
