/*
 * Records a video from the first back-facing camera, or from camera 0 if none faces back, into the
 * file named by the caller's MediaStore.EXTRA_OUTPUT URI, and returns that URI with RESULT_OK.
 * onCreate opens and configures the camera and shows the preview. The start/stop button then runs
 * startRecording, which hands the camera to a MediaRecorder and arms a 180-second timer, and
 * stopRecording, which takes the camera back and finishes. Pinches drive the zoom, and an
 * orientation listener keeps the preview rotation and the recording's rotation hint current. The
 * finishing flag marks deliberate exits; any other pause opens LockScreen.
 */
package com.weltalia.tapestrymobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Keep;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.List;

public class TakeVideoActivity extends Activity {
    private int cameraId;
    /**
     * finishing is set before each finish() and on back, so onPause can tell a deliberate exit
     * from the app being left.
     */
    private boolean recording, finishing = false;
    private ImageButton toggleButton = null;
    private Runnable stopRunnable = null;
    private Handler stopHandler = null;
    private Boolean maxLengthReached = false;
    private Uri outputUri = null;
    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    private Camera.Parameters cameraParameters = null;
    private MediaRecorder mediaRecorder = null;
    private OrientationEventListener orientationListener;
    /**
     * The device orientation, rounded by OrientationListener to 0, 90, 180, 270 or 360. It stays
     * fixed while recording and is read by prepareRecorder for the rotation hint.
     */
    private int lastOrientation = 0;
    private boolean zoomSupported = false;
    private boolean smoothZoomSupported = false;
    private int maxZoom = -1;
    int currentZoom = 0;
    boolean smoothZooming = false;
    /**
     * A continuous zoom value in which 0.1 is zoom index 0 and each further 0.1 is one more index;
     * see getZoomIndex.
     */
    private float zoomLevel = 0.1f;
    private float zoomAtGestureStart = 0.0f;

    public void startStopButtonPressed(View view) throws IOException {
        if (recording) {
            stopRecording();
            toggleButton.setImageResource(R.drawable.video_record);
        }
        else {
            startRecording();
            toggleButton.setImageResource(R.drawable.video_stop);
        }
    }

    public void cancelButtonPressed(View view) {
        // While recording, cancel stops the same way the start/stop button does, so the video is
        // kept and returned with RESULT_OK. Otherwise the activity finishes with no result set,
        // which the caller receives as RESULT_CANCELED.
        if (recording) {
            stopRecording();
            toggleButton.setImageResource(R.drawable.video_record);
        }
        else {
            finishing = true;
            finish();
        }
    }

    /**
     * Called when the user pinches the screen.
     */
    public boolean handleScale(ScaleGestureDetector detector) {
        // Scales the current level by the pinch factor and clamps it to the range 0.1 to 0.1 *
        // (maxZoom + 1); for example, maxZoom 30 gives an upper limit of 3.1. The change is
        // applied at once as a direct zoom, not a smooth one.
        float zoom = Math.max(0.1f, Math.min(zoomLevel * detector.getScaleFactor(),
                                             0.1f * (maxZoom + 1)));
        if (zoom != zoomLevel) {
            zoomLevel = zoom;
            applyZoom(getZoomIndex());
        }
        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        boolean ret = true;
        // When smooth zoom exists, a pinch that starts while a smooth zoom is running is refused
        // with false; otherwise the starting level is saved for onScaleEnd. Without smooth zoom,
        // every pinch is accepted.
        if (smoothZoomSupported) {
            if (smoothZooming) {
                ret = false;
            }
            else {
                zoomAtGestureStart = zoomLevel;
            }
        }
        return ret;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
        // Only a pinch that changed zoomLevel starts a smooth zoom to the matching index, and
        // smoothZoomTo skips it when that index is already current.
        if (smoothZoomSupported && zoomLevel != zoomAtGestureStart) {
            smoothZoomTo(getZoomIndex());
        }
    }

    private void applyZoom(int value) {
        if (zoomSupported) {
            // Out-of-range and unchanged indexes are ignored. currentZoom tracks the last index
            // set here, so pinch steps that map to the same index make no camera call.
            if (value != currentZoom && value >= 0 && value <= maxZoom) {
                if (smoothZooming) {
                    camera.stopSmoothZoom();
                }
                cameraParameters.setZoom(value);
                camera.setParameters(cameraParameters);
                currentZoom = value;
            }
        }
    }

    private void smoothZoomTo(int value) {
        if (smoothZoomSupported && !smoothZooming && value >= 0 && value <= maxZoom) {
            if (value != currentZoom) {
                camera.startSmoothZoom(value);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        recording = false;
        // The caller must supply extras containing EXTRA_OUTPUT. outputUri later gives the output
        // file path and the returned data.
        outputUri = getIntent().getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
        initViews();
        // The camera must be open before configuration and preview, which all use camera and
        // cameraParameters. On failure finishing is set, so onPause does not open LockScreen.
        if (!openCamera()) {
            finishing = true;
            finish();
        }
        else {
            configureFocusAndWhiteBalance();
            setupCameraControls();
            showPreview();
        }
    }

    @Override
    public void onBackPressed() {
        finishing = true;
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!finishing) {
            // leaving the camera without finishing locks the app
            startActivity(new Intent(this, LockScreen.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the camera frees it for other apps. camera is null here when opening it
        // failed.
        if (camera != null) {
            camera.release();
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }


    /**
     * Prepare the media recorder and start recording.
     */
    private synchronized void startRecording() throws IOException {
        if (!recording) {
            // recording is set before preparing so that a repeated call is ignored;
            // releaseRecorderAndFinish clears it on failure.
            recording = true;
            // The preview stops and the camera is unlocked so that MediaRecorder can take it over;
            // stopRecording and releaseRecorderAndFinish lock it again.
            camera.stopPreview();
            camera.unlock();
            try {
                prepareRecorder();
            }
            catch (IOException e) {
                // the recorder could not be prepared, for example the output file can't be
                // written
                releaseRecorderAndFinish();
                return;
            }
            startMaxLengthTimer();
            mediaRecorder.start();
        }
    }

    /**
     * Stop recording and return the video in output file.
     */
    private synchronized void stopRecording() {
        if (recording) {
            recording = false;
            // The pending timer runnable is removed so it cannot fire after a manual stop.
            if (stopHandler != null) {
                stopHandler.removeCallbacks(stopRunnable);
            }
            try {
                mediaRecorder.stop();
            }
            catch (RuntimeException e) {
                // if the user stopped recording before anything was
                // written it throws a runtime exception and tells us,
                // in that situation, just finish and return
                releaseRecorderAndFinish();
                return;
            }
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();

            Intent intent = new Intent();
            intent.setData(outputUri);
            // Lets the caller tell a video that hit the time limit from one the user stopped.
            intent.putExtra("recordingWasStoppedBecauseItHitMaximumLength", maxLengthReached);
            setResult(RESULT_OK, intent);
            finishing = true;
            finish();
        }
    }

    /**
     * Releases a recorder that failed, reclaims the camera from it and finishes.
     */
    private void releaseRecorderAndFinish() {
        // mediaRecorder is non-null here, because prepareRecorder assigns it on its first line,
        // before anything that can throw. No result is set, so the caller gets RESULT_CANCELED.
        mediaRecorder.release();
        mediaRecorder = null;
        camera.lock();
        recording = false;
        finishing = true;
        finish();
    }

    private void prepareRecorder() throws IOException {
        mediaRecorder = new MediaRecorder();

        // The camera and both sources must be set before setProfile, and setProfile before
        // setOutputFile and prepare, as MediaRecorder requires.
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Uses the 480p profile when the camera has one. Otherwise configureVideoSize overrides
        // the size and frame rate of the high-quality profile.
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            CamcorderProfile profile480p = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
            mediaRecorder.setProfile(profile480p);
        }
        else {
            TapestryLog.debug("Manually setting the media recorder profile");
            mediaRecorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
            configureVideoSize();
        }

        // Back camera example: sensor orientation 90 becomes 270, and with lastOrientation 0 the
        // sum is 0 - 270 + 360 = 90, so the recording is tagged with a 90-degree rotation. The
        // final modulo maps a lastOrientation of 360 to the same hint as 0.
        int cameraOrientation = cameraInfo.orientation;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraOrientation = (360 - cameraOrientation) % 360;
        }
        int rotation = lastOrientation - cameraOrientation;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            rotation += 360;
        }
        if (rotation < 0) {
            rotation = 360 - rotation; 
        }
        rotation %= 360;
        mediaRecorder.setOrientationHint(rotation);

        mediaRecorder.setOutputFile(outputUri.getPath());
        mediaRecorder.prepare();
    }

    private void startMaxLengthTimer() {
        // Reset for each recording, so the result extra is true only when this recording hit the
        // limit.
        maxLengthReached = false;
        // NOTE: this timer takes effect when video recording starts, so the amount of time in there
        // is the max video length, in milliseconds.
        stopRunnable = new StopFromTimerRunnable(this);
        stopHandler = new Handler();
        // 180000 ms is three minutes. The Handler runs the stop on the thread that created it.
        stopHandler.postDelayed(stopRunnable, 180000);
    }

    private void initViews() {
        setContentView(R.layout.activity_take_video);
        toggleButton = (ImageButton)findViewById(R.id.button_toggle_video);
    }

    private boolean openCamera() {
        boolean ret = false;
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras != 0) {
            cameraInfo = new Camera.CameraInfo();
            // Stops at the first back-facing camera. If there is none, the loop ends with
            // cameraInfo describing the last camera checked, so camera 0's info is reloaded to
            // match cameraId. Example: cameras [front, back] select id 1, and [front] selects id
            // 0.
            for (cameraId = 0; cameraId < numberOfCameras; ++cameraId) {
                Camera.getCameraInfo(cameraId, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
            }
            if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = 0;
                Camera.getCameraInfo(cameraId, cameraInfo);
            }
            try {
                // Opening can throw, for example when another app holds the camera; the failure
                // makes this method return false.
                camera = Camera.open(cameraId);
            }
            catch (Exception e) {
                TapestryLog.error("Failed to open camera ", e.getMessage());
                return ret;
            }
            cameraParameters = camera.getParameters();
            ret = true;
        }

        return ret;
    }

    private void setupCameraControls() {
        orientationListener = new OrientationListener(this);
        orientationListener.enable();
        updateDisplayOrientation();
        zoomSupported = cameraParameters.isZoomSupported();
        if (zoomSupported) {
            cameraParameters.setZoom(0);
            camera.setParameters(cameraParameters);
            smoothZoomSupported = cameraParameters.isSmoothZoomSupported();
            maxZoom = cameraParameters.getMaxZoom();
            zoomLevel = 0.1f;
            if (smoothZoomSupported) {
                camera.setZoomChangeListener(new ZoomChangeListener(this));
            }
        }
    }

    private void configureFocusAndWhiteBalance() {
        List<String> wbModes = cameraParameters.getSupportedWhiteBalance();
        // Each mode is set only when the device lists it. A null list gives no support
        // information, and that mode is left alone.
        if (wbModes != null && wbModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
        List<String> focusModes = cameraParameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(cameraParameters);
    }

    private void showPreview() {
        CameraPreview cameraPreview = new CameraPreview(this, camera);
        CameraPreviewLayout cameraLayout = (CameraPreviewLayout)findViewById(R.id.camera_preview_layout);
        cameraLayout.addView(cameraPreview);
    }

    /**
     * Called when the max video length has been recorded.
     */
    final void stopFromTimer() {
        maxLengthReached = true;
        stopRecording();
    }

    /**
     * Update the camera display orientation to match the device orientation.
     */
    private void updateDisplayOrientation() {
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        int degrees = 0;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor 270 and display rotation 0 give (270 + 0) % 360 = 270, which
            // becomes 360 - 270 = 90 after mirroring.
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate for the mirror of the front camera
        }
        else {  // back-facing
            // Back example: sensor 90 and display rotation 90 give (90 - 90 + 360) % 360 = 0.
            // Adding 360 keeps the dividend non-negative.
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }

        try {
            camera.setDisplayOrientation(result);
        }
        catch (RuntimeException e) {
            Crashlytics.logException(e);
        }
    }

    private class OrientationListener extends OrientationEventListener {
        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Ignored while recording, so the preview and lastOrientation keep the values that the
            // rotation hint was built from.
            if (recording) {
                return;
            }
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }
            // Rounds to the nearest multiple of 90 by integer division: 44 gives 0, 46 gives 90,
            // and 350 gives 360, not 0.
            orientation = (orientation + 45) / 90 * 90;
            lastOrientation = orientation;
            updateDisplayOrientation();
        }
    }

    /**
     * Configure the video size. Prefers 640 x 480 if supported, otherwise the
     * largest supported size that fits within 640 x 480.
     * Called when the 480p CamcorderProfile is not available.
     */
    private void configureVideoSize() {
        mediaRecorder.setVideoFrameRate(15);
        if (cameraParameters.getSupportedVideoSizes() == null) {
            // if the device does not provide sizes, fall back to 640 x 480
            TapestryLog.debug("Device did not supply supported video resolutions");
            TapestryLog.debug("Selected video resolution: 640 x 480");
            mediaRecorder.setVideoSize(640, 480);
        }
        else {
            Camera.Size optimalSize = chooseVideoSize(cameraParameters.getSupportedVideoSizes());
            if (optimalSize != null) {
                TapestryLog.debug("Selected video resolution: " + optimalSize.width + " x " +
                                    optimalSize.height);
                mediaRecorder.setVideoSize(optimalSize.width, optimalSize.height);
            }
        }
    }

    private Camera.Size chooseVideoSize(List<Camera.Size> choices) {
        Camera.Size result = null;
        // Prefers an exact 640 x 480, otherwise the largest area no wider than 640 and no taller
        // than 480. Example: from 1280x720, 352x288 and 320x240 it picks 352x288, since 101376
        // pixels beats 76800. Returns null if no size fits.
        for (Camera.Size size : choices) {
            if (size.width == 640 && size.height == 480) {
                result = size;
                break;
            }
        }
        if (result == null) {
            int newArea = 0;
            for (Camera.Size size : choices) {
                if (size.width <= 640 && size.height <= 480) {
                    int area = size.width * size.height;
                    if (area > newArea) {
                        result = size;
                        newArea = area;
                    }
                }
            }
        }
        return result;
    }
    private int getZoomIndex() {
        // Maps zoomLevel to a camera index as tenths minus one, clamped to 0..maxZoom. 0.1 maps to
        // 0, and the cast truncates, so a partial step rounds down.
        return Math.max(0, Math.min((int)(zoomLevel/0.1f) - 1, maxZoom));
    }

    @Keep
    public void fakeExitAndEnterApp() {
        TapestryLog.info("FakeExitAndEnterApp");
        // Starting another activity without setting finishing means onPause also opens LockScreen.
        startActivity(new Intent(this, FakeExitAndEnter.class));
    }
}
