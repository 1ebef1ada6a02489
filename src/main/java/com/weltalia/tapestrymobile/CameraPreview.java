/*
 * Shows a live camera preview on a SurfaceView and forwards pinch gestures to the hosting
 * TakeVideoActivity. The surface callbacks drive the camera: surfaceCreated attaches the surface
 * and starts the preview, and surfaceChanged stops it, picks a preview size from the surface's
 * shorter side, applies it and starts again. Touch events go to a ScaleGestureDetector, whose
 * listener hands begin, scale and end events to the activity.
 */
package com.weltalia.tapestrymobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.List;

@SuppressLint("ViewConstructor")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final SurfaceHolder holder;
    private final Camera camera;
    private final TakeVideoActivity activity;
    
    private ScaleGestureDetector scaleDetector = null;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        
        // The cast throws ClassCastException unless the context passed in is a TakeVideoActivity.
        activity = (TakeVideoActivity) context;
        this.camera = camera;
        
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
        
        ScaleListener scaleListener = new ScaleListener();
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    public void surfaceCreated(SurfaceHolder holder) {
    	startPreview(holder);
    }
    
    private void startPreview(SurfaceHolder holder) {
	    try {
	        camera.setPreviewDisplay(holder); 
	    } catch (IOException e) {
			// A failure to attach the surface is only logged; startPreview is still called
			// afterwards.
			Crashlytics.logException(e);
			Crashlytics.log(Log.INFO, "Tapestry-CameraPreview", e.getMessage());
        }
	
	    camera.startPreview();
    }

    /**
     * Nothing is stopped or released in this callback.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {}

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Without a surface there is nothing to preview onto, so the camera parameters are left as
        // they are.
        if (this.holder.getSurface() == null)
          return;

        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e) {
          // ignore: tried to stop a non-existent preview
        }

        // pick the supported preview size closest to, but not larger than, the surface
        Camera.Parameters p = camera.getParameters();
        List<Camera.Size> sizes = p.getSupportedPreviewSizes();
        // If no supported size fits the surface, the first one in the list is kept.
        Camera.Size optimalSize = sizes.get(0);
        
        int bestDiff = Integer.MAX_VALUE;
        
        // In portrait (w < h), widths are compared with the surface width; otherwise heights are
        // compared with the surface height. Only sizes no larger than that side count, and the
        // smallest gap wins. Example: w=720, h=1280 with widths 640, 800 and 1280 gives diffs 80,
        // -80 and -560, so 640 is chosen.
        if (w < h) {
        	for (Camera.Size size : sizes) {
                int diff = w - size.width;
                
                if ((diff >= 0) && (diff < bestDiff)) {
                	bestDiff = diff;
                	optimalSize = size;
                }
            }
        } else {
        	for (Camera.Size size : sizes) {
                int diff = h - size.height;
                
                if ((diff >= 0) && (diff < bestDiff)) {
                	bestDiff = diff;
                	optimalSize = size;
                }
            }
        }
        
        p.setPreviewSize(optimalSize.width, optimalSize.height);
        
        camera.setParameters(p);

        startPreview(holder);
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed by returning true, whether or not the detector recognised a
		// gesture.
		scaleDetector.onTouchEvent(event);
			
		return true;
	}
	
	/**
	 * Each callback's result comes from the activity, so the activity decides whether a scale
	 * gesture begins and whether each scale event counts as handled.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return activity.handleScale(detector);
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return activity.onScaleBegin(detector);
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			activity.onScaleEnd(detector);
		}
	}
}
