/*
 * Drives the video capture screen under Robolectric with one faked back camera and one camcorder
 * profile. It reads the activity's private recorder, camera and flags by reflection to check what
 * the activity set up. The tests cover recording into the file named by EXTRA_OUTPUT, the
 * three-minute limit on the main looper's clock, a recorder whose prepare fails, pinch zoom
 * limits, and leaving the screen by cancelling or by pausing.
 */
package com.weltalia.tapestrymobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ScaleGestureDetector;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class TakeVideoTest {
	Intent intent;

	/**
	 * Runs before every test. Camera 0 faces back with sensor orientation 90, which the recording
	 * test expects as the preview's display orientation, and the intent names /sdcard/clip.mp4 as
	 * the output.
	 */
	@Before
	public void backCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// The registered profile is 1920 by 1080 at 30 frames per second, while the recording test
		// expects the recorder at 640 by 480 and 15.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(5, CamcorderProfile.QUALITY_HIGH, 2, 2, 5000000, 30, 1920, 1080, 3, 128000, 44100, 2));
		intent = new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File("/sdcard/clip.mp4")));
	}

	/**
	 * Reads the private mediaRecorder field; the failing-prepare test expects it to be null once
	 * the activity has given up its recorder.
	 */
	static MediaRecorder recorder(TakeVideoActivity activity) throws Exception {
		Field field = TakeVideoActivity.class.getDeclaredField("mediaRecorder");
		field.setAccessible(true);
		return (MediaRecorder) field.get(activity);
	}

	@Test
	public void recordsToTheGivenFileAndReturnsIt() throws Exception {
		TakeVideoActivity activity = Robolectric.buildActivity(TakeVideoActivity.class, intent).setup().get();
		assertEquals(90, shadowOf((Camera) field(activity, "camera")).getDisplayOrientation());
		// The first press starts recording; the second press stops it and returns the file.
		activity.startStopButtonPressed(null);
		MediaRecorder recorder = recorder(activity);
		assertEquals("/sdcard/clip.mp4", shadowOf(recorder).getOutputPath());
		assertEquals(640, shadowOf(recorder).getVideoWidth());
		assertEquals(480, shadowOf(recorder).getVideoHeight());
		assertEquals(15, shadowOf(recorder).getVideoFrameRate());
		activity.startStopButtonPressed(null);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("/sdcard/clip.mp4", result.getData().getPath());
		// The extra's default here is true, so the assertion passes only if the activity put false
		// there itself.
		assertFalse(result.getBooleanExtra("recordingWasStoppedBecauseItHitMaximumLength", true));
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void stopsItselfAfterThreeMinutes() throws Exception {
		TakeVideoActivity activity = Robolectric.buildActivity(TakeVideoActivity.class, intent).setup().get();
		activity.startStopButtonPressed(null);
		// 179 seconds is one short of three minutes, so the screen must still be open; the next
		// second crosses the limit.
		shadowOf(Looper.getMainLooper()).idleFor(179, TimeUnit.SECONDS);
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
		// The default here is false, so the extra must have been set to true by the timed stop.
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("recordingWasStoppedBecauseItHitMaximumLength", false));
	}

	/** A recorder whose output file can't be written. */
	@Implements(MediaRecorder.class)
	public static class UnwritableRecorder extends ShadowMediaRecorder {
		/**
		 * Replaces MediaRecorder.prepare only in the test whose Config names this shadow.
		 */
		@Implementation
		protected void prepare() {
			// fail never returns; the leading throw is there only for the compiler.
			throw UnwritableRecorder.<RuntimeException>fail(new java.io.IOException("Cannot write the output file"));
		}

		/**
		 * The cast to E is erased at run time, so the IOException is thrown as it is, although
		 * prepare declares no checked exception.
		 */
		@SuppressWarnings("unchecked")
		static <E extends Throwable> E fail(Throwable e) throws E {
			throw (E) e;
		}
	}

	@Test
	@Config(shadows = UnwritableRecorder.class)
	public void aRecorderThatCannotPrepareIsReleasedAndTheScreenCloses() throws Exception {
		TakeVideoActivity activity = Robolectric.buildActivity(TakeVideoActivity.class, intent).setup().get();
		activity.startStopButtonPressed(null);
		assertNull(recorder(activity));
		assertFalse((Boolean) field(activity, "recording"));
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	static Object field(TakeVideoActivity activity, String name) throws Exception {
		Field field = TakeVideoActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(activity);
	}

	/**
	 * Builds a detector whose getScaleFactor always returns the given factor, so handleScale gets
	 * an exact pinch without any touch events.
	 */
	static ScaleGestureDetector pinch(TakeVideoActivity activity, final float factor) {
		return new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener()) {
			@Override
			public float getScaleFactor() {
				return factor;
			}
		};
	}

	@Test
	public void pinchZoomStartsUnzoomedAndStaysInRange() throws Exception {
		TakeVideoActivity activity = Robolectric.buildActivity(TakeVideoActivity.class, intent).setup().get();
		// Edits the activity's own Parameters object to claim zoom support up to 30.
		// setupCameraControls then runs again so it reads these values.
		Camera.Parameters parameters = (Camera.Parameters) field(activity, "cameraParameters");
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "30");
		java.lang.reflect.Method setup = TakeVideoActivity.class.getDeclaredMethod("setupCameraControls");
		setup.setAccessible(true);
		setup.invoke(activity);
		Camera camera = (Camera) field(activity, "camera");

		// Starting from zoom 0, a 2x pinch gives 1 and a 100x pinch stops at max-zoom 30. A tiny
		// factor drops to 0 and no lower.
		activity.handleScale(pinch(activity, 2f));
		assertEquals(1, camera.getParameters().getZoom());
		activity.handleScale(pinch(activity, 100f));
		assertEquals(30, camera.getParameters().getZoom());
		activity.handleScale(pinch(activity, 0.001f));
		assertEquals(0, camera.getParameters().getZoom());
	}

	@Test
	public void cancelClosesWithoutLockingButLeavingLocks() {
		TakeVideoActivity cancelled = Robolectric.buildActivity(TakeVideoActivity.class, intent).setup().get();
		cancelled.cancelButtonPressed(null);
		assertTrue(cancelled.isFinishing());
		assertNull(shadowOf(cancelled).getNextStartedActivity());

		// Pausing without cancelling is expected to start LockScreen, whereas cancel finishes the
		// screen with no activity started.
		TakeVideoActivity left = Robolectric.buildActivity(TakeVideoActivity.class, intent).setup().pause().get();
		assertEquals(LockScreen.class.getName(), shadowOf(left).getNextStartedActivity().getComponent().getClassName());
	}
}
