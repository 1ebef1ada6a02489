/*
 * Tests the upload queue's rules, chunk sizing, progress reporting and a whole-file upload to the
 * test server. Queue contents are read from the private queue field and shown as type:detail
 * strings, where queueUpload adds type 1, queueObservation type 2 and queueDelete type 3.
 * chunkSize is a static field reached by reflection, so the test that changes it restores it
 * afterwards.
 */
package com.weltalia.tapestrymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class UploadRulesTest extends AppTestBase {

	/**
	 * Lists each queued request as type:detail, using the payload for type 2 and the file name for
	 * the other types, so a test can check the queue order against one list.
	 */
	static List<String> queued(UploadQueue queue) throws Exception {
		Field field = UploadQueue.class.getDeclaredField("queue");
		field.setAccessible(true);
		List<String> kinds = new ArrayList<String>();
		for (Object request : (Collection<?>) field.get(queue)) {
			UploadRequest req = (UploadRequest) request;
			kinds.add(req.getRequestType() + ":" + (req.getRequestType() == 2 ? req.getPayload() : new File(req.getFilePath()).getName()));
		}
		return kinds;
	}

	/**
	 * Writes size zero bytes to a new file so the queue's byte totals have a known file length.
	 */
	static MediaItem media(File dir, String name, int size) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), new byte[size]);
		return new MediaItem(file.getPath());
	}

	@Test
	public void queueKeepsOneOfEachAndLetsUploadsAndDeletesCancelEachOther() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		EditObservation editor = open(EditObservation.class, null).get();
		UploadQueue queue = new UploadQueue(editor);
		File dir = editor.getCacheDir();
		MediaItem a = media(dir, "a.jpg", 100), b = media(dir, "b.jpg", 50);

		// Queuing a second item for the same path adds nothing. A second observation replaces the
		// first and goes to the end. The total is 100 + 50 bytes of files plus 9, the length of
		// the payload title=two.
		queue.queueUpload(a);
		queue.queueUpload(new MediaItem(a.getPath()));
		queue.queueObservation("title=one");
		queue.queueUpload(b);
		queue.queueObservation("title=two");
		assertEquals(List.of("1:a.jpg", "1:b.jpg", "2:title=two"), queued(queue));
		assertEquals(100 + 50 + 9, queue.totalBytes);

		// Deleting an item whose upload is still queued cancels both: the upload leaves and its
		// 100 bytes come off the total. The second delete has nothing to cancel, so it is queued
		// as type 3.
		queue.queueDelete(a);
		assertEquals(List.of("1:b.jpg", "2:title=two"), queued(queue));
		assertEquals(50 + 9, queue.totalBytes);
		queue.queueDelete(a);
		assertEquals(List.of("1:b.jpg", "2:title=two", "3:a.jpg"), queued(queue));
		// An upload likewise cancels a queued delete of the same path, and the upload goes to the
		// end.
		queue.queueUpload(a);
		assertEquals(List.of("1:b.jpg", "2:title=two", "1:a.jpg"), queued(queue));

		// Progress is uploaded bytes as a percentage of total bytes: 40 of 160 gives 25.
		queue.uploadedBytes = 40;
		queue.totalBytes = 160;
		assertEquals(25, queue.getProgress());
		// reset zeroes uploadedBytes and recounts totalBytes from what is queued: 50 + 9 + 100 =
		// 159.
		queue.reset();
		assertEquals(0, queue.uploadedBytes);
		assertEquals(159, queue.totalBytes);
		// With nothing to send, progress reads 100 rather than dividing by zero.
		queue.totalBytes = 0;
		assertEquals(100, queue.getProgress());

		// Marks b as the upload in progress. A delete can't cancel a running upload, so the delete
		// is queued after it.
		Field running = UploadQueue.class.getDeclaredField("currentUpload");
		running.setAccessible(true);
		running.set(queue, new UploadTask(editor, new UploadRequest(queue, 1, b)));
		queue.queueDelete(b);
		assertEquals(List.of("1:b.jpg", "2:title=two", "1:a.jpg", "3:b.jpg"), queued(queue));
	}

	@Test
	public void aCancelledUploadReportsNothingAndClearingEmptiesTheQueue() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		EditObservation editor = open(EditObservation.class, null).get();
		final List<String> reports = new ArrayList<String>();
		UploadTask task = new UploadTask(editor, new UploadRequest(editor.uploader, 2, "title=x"));
		task.setCallback(new UploadTask.ResultCallback() {
			public void onSuccess(UploadRequest request, org.json.simple.JSONObject json) {
				reports.add("success");
			}

			public void onFailure(UploadRequest request, org.json.simple.JSONObject json) {
				reports.add("failure");
			}
		});
		// A task cancelled before it runs calls neither callback.
		task.cancel();
		task.run();
		assertEquals(List.of(), reports);

		File temp = editor.createInternalMediaFile(".jpg");
		Files.write(temp.toPath(), new byte[10]);
		editor.uploader.queueUpload(new MediaItem(temp.getPath()));
		// clearQueue after an upload has started should unregister the connectivity receiver,
		// empty the queue, zero the total and delete the internal temporary file.
		editor.uploader.startNextUpload();
		editor.uploader.clearQueue();
		assertEquals(List.of(), shadowOf(editor.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		assertEquals(List.of(), queued(editor.uploader));
		assertEquals(0, editor.uploader.totalBytes);
		assertTrue(!temp.exists());
	}

	@Test
	public void chunkSizeGrowsAndShrinksWithinItsBounds() throws Exception {
		UploadRequest request = new UploadRequest(null, 1, null);
		Field size = UploadRequest.class.getDeclaredField("chunkSize");
		size.setAccessible(true);
		Method adjust = UploadRequest.class.getDeclaredMethod("adjustChunkSize", int.class, long.class);
		adjust.setAccessible(true);
		// chunkSize is static, so its starting value is saved here and put back in finally to keep
		// other tests unaffected.
		long start = (Long) size.get(null);
		try {
			size.set(null, 1024L * 1024);
			// From 1 MiB, a 200 response taking 15 seconds leaves the size as it is, and a 504
			// halves it to 512 KiB. Ten fast 200s then grow it to 16 MiB and no further, and ten
			// 30-second 200s shrink it to 64 KiB and no lower.
			adjust.invoke(request, 200, 15000L);
			assertEquals(1024L * 1024, size.get(null));
			adjust.invoke(request, 504, 1000L);
			assertEquals(512L * 1024, size.get(null));
			for (int i = 0; i < 10; i++) {
				adjust.invoke(request, 200, 1000L);
			}
			assertEquals(16L * 1024 * 1024, size.get(null));
			for (int i = 0; i < 10; i++) {
				adjust.invoke(request, 200, 30000L);
			}
			assertEquals(64L * 1024, size.get(null));
		} finally {
			size.set(null, start);
		}
	}

	@Test
	public void progressTrackerTellsSpeedTimeAndSlowConnections() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		EditObservation editor = open(EditObservation.class, null).get();
		// Sets the tracker state by hand: 500000 of 10500000 bytes sent since a sample two seconds
		// ago. That is 250000 bytes per second, or 2 Mbps, and the remaining 10000000 bytes take
		// 40 seconds at that rate.
		EditObservation.UploadProgressTracker tracker = editor.progressTracker;
		tracker.idle = false;
		editor.uploader.totalBytes = 10500000;
		editor.uploader.uploadedBytes = 500000;
		tracker.lastSentBytes = 0;
		tracker.lastSampleTime = System.currentTimeMillis() - 2000;
		tracker.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Uploading at 2 Mbps.\nMight take 40 seconds.", editor.uploadStatusView.getText().toString());
		assertEquals(View.GONE, editor.slowConnectionWarning.getVisibility());

		// The previous run stored 500000 as the last sample, so 250000 bytes in 5 seconds is 50000
		// bytes per second, or 400 kbps. The 9750000 bytes left need 195 seconds, shown as 3
		// minutes, and this rate turns on the slow-connection warning.
		tracker.lastSampleTime = System.currentTimeMillis() - 5000;
		editor.uploader.uploadedBytes = 750000;
		tracker.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Uploading at 400 kbps.\nMight take 3 minutes.", editor.uploadStatusView.getText().toString());
		assertEquals(View.VISIBLE, editor.slowConnectionWarning.getVisibility());

		// Only 2 bytes in 3 seconds is too little to estimate a speed from.
		tracker.lastSampleTime = System.currentTimeMillis() - 3000;
		editor.uploader.uploadedBytes = 750002;
		tracker.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Cannot estimate upload speed.", editor.uploadStatusView.getText().toString());
		tracker.idle = true;
	}

	@Test
	public void singleUploadSendsExactlyItsContentLength() throws Exception {
		loggedIn("staff@hilltop.test", "staff-pass");
		EditObservation editor = open(EditObservation.class, null).get();
		// With chunked uploads turned off, execute sends the file in one request, so both byte
		// counters should equal the 1000-byte file.
		editor.setPageUploadKey("exact");
		((org.json.JSONObject) session.userJson.get("_currentSchool")).put("CanChunkUploads", false);
		MediaItem item = media(editor.getCacheDir(), "clip.mp4", 1000);
		UploadRequest request = new UploadRequest(editor.uploader, 1, item);
		// If execute returns false, the response text becomes the assertion's failure message.
		assertTrue(request.getResponse(), request.execute());
		assertEquals("ok", request.getJsonResponse().get("status"));
		assertEquals(1000, editor.uploader.uploadedBytes);
		assertEquals(1000, request.getDataLength());
	}
}
