/*
 * Ties the camera preview to the surface life cycle. surfaceCreated attaches the camera to the new
 * surface. surfaceChanged, which follows it and runs again on every resize, restarts the preview
 * with portrait rotation, the frame callback and one autofocus.
 */
package com.quavivia.mobile.rehau.cameratest;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quavivia.mobile.rehau.coredata.sLog;

/**
 * Shows the camera preview on a surface. Once the surface is ready the preview starts with the
 * given preview callback (each frame goes to the scanner) and one autofocus; the owner repeats the
 * autofocus and opens and releases the camera. A null camera (none could be opened) leaves the
 * surface empty.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Tag for the sLog warnings below.
	 */
	private static String LOG = "CameraPreview";

	private SurfaceHolder mHolder;
	private Camera mCamera;
	private PreviewCallback previewCallback;
	private AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, PreviewCallback previewCb, AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;

		// Install a SurfaceHolder.Callback so we get notified when the underlying surface is
		// created and changed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Camera preview surfaces need this type before Android 3.0; later versions set it
		// themselves and ignore the call.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {

		if (mCamera == null) {
			return;
		}

		// The Surface has been created, now tell the camera where to draw the preview.
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			sLog.w(LOG, "Error setting camera preview: " + e.toString());
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The owner stops the preview and releases the camera.
	}

	/**
	 * Restarts the preview for the new surface size: portrait display, the scanner's preview
	 * callback, then a first autofocus.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		if (mCamera == null) {
			return;
		}

		// stop preview before making changes; it may not be running yet
		try {
			// A failure here is only logged, so the restart below is still tried.
			mCamera.stopPreview();
		} catch (Exception e) {
			sLog.w(LOG, "stopPreview: " + e.toString());
		}

		try {
			// Turns the preview image a quarter turn for a portrait display.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			// autoFocus is only valid while the preview runs, so it must come after startPreview;
			// if one step in this block fails, the steps after it are skipped and one warning is
			// logged.
			mCamera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			sLog.w(LOG, "Error starting camera preview: " + e.toString());
		}
	}

}
