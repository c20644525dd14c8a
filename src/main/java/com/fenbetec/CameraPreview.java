/*
 * Starts the preview only once both a camera has been set and the surface exists, so whichever of
 * setCamera and surfaceCreated comes second starts it. surfaceDestroyed stops it again but keeps
 * the camera for the next surface. takePicture takes a single capture, passing the JPEG to the
 * stored callback, and ignores later calls until resetPictureTaken clears the flag.
 */
package com.fenbetec;

import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenbetec.util.SBCLog;

import java.io.IOException;

/**
 * The Camera1 preview of TakePictureLowResActivity on its SurfaceView: the preview runs while both a
 * camera and the surface are there, and one picture is taken until resetPictureTaken.
 */
@SuppressWarnings("deprecation")
public class CameraPreview implements SurfaceHolder.Callback {
	Camera mCamera;
	private final SurfaceHolder holder;
	private PictureCallback pictureCallback;
	private boolean surfaceReady;
	private boolean pictureTaken;

	public CameraPreview(SurfaceView surfaceView) {
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		// Old Android versions need this type for a camera preview surface; later ones set it
		// themselves and ignore the call.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
		// If the surface is not there yet, surfaceCreated starts the preview later instead.
		if (mCamera != null && surfaceReady)
			startPreview();
	}

	public void setPictureCallback(PictureCallback pictureCallback) {
		this.pictureCallback = pictureCallback;
	}

	public void resetPictureTaken() {
		pictureTaken = false;
	}

	public void doAutoFocus() {
		if (mCamera != null) {
			try {
				// With a null callback, focusing runs without telling anyone when it finishes.
				mCamera.autoFocus(null);
			} catch (RuntimeException e) {
				SBCLog.e("autoFocus failed", e);
			}
		}
	}

	public void takePicture() {
		if (mCamera != null && !pictureTaken) {
			// The flag is set before the capture starts, so repeated taps during a running capture
			// do nothing.
			pictureTaken = true;
			mCamera.takePicture(null, null, pictureCallback);
		}
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			SBCLog.e("Could not start the camera preview", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (mCamera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview has to stop here, because its display surface is about to go away.
		surfaceReady = false;
		if (mCamera != null)
			mCamera.stopPreview();
	}
}
