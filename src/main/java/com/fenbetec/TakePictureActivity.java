/*
 * Runs a full-screen camera preview, fits the preview and picture resolutions to the surface each
 * time it changes, and takes a JPEG after autofocus. Capture starts from the capture button, a
 * long press, or the camera or d-pad centre key. The camera is opened in onResume and released in
 * onPause. The SurfaceHolder callback added in onResume is removed again in onPause, so each
 * resume/pause pair holds one camera and one callback. Captured bytes go to dealWithPicture, which
 * caches a scaled bitmap (or, on OutOfMemoryError, writes a temp file), then starts CropActivity
 * and finishes.
 */
package com.fenbetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fenbetec.util.SBCLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class TakePictureActivity extends Activity {

	private static final int DIALOG_NO_CAMERA = 0;
	private static final int DIALOG_PHOTO_TIPS = 1;
	/**
	 * Static, so once the tips have been shown it stays true for the rest of the process and
	 * isFirstTime skips the preferences read.
	 */
	private static boolean dontcheckForNeedToSeeTips = false;
	Context context;
	private Camera mCamera;
	private SurfaceView previewView;
	private Callback surfaceCallback;

	/**
	 * Target capture size; surfaceChanged multiplies the larger of each of these and the matching
	 * surface dimension to get the minimum picture area.
	 */
	private static int IMAGE_DESIRED_WIDTH = 1024;
	private static int IMAGE_DESIRED_HEIGHT = 768;

	@Override
	protected void onResume() {
		super.onResume();
		context = this;
		// Camera.open() returns null when the device has no back-facing camera, which leads to the
		// no-camera dialog below.
		mCamera = Camera.open();

		// Checked before the camera null test, so the first-run tips dialog can appear even when
		// no camera opened.
		if (isFirstTime()) {
			showPhotoTips();
		}

		if (mCamera == null) {
			showDialog(DIALOG_NO_CAMERA);
		} else {
			SurfaceHolder holder = previewView.getHolder();
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// Kept in surfaceCallback so onPause can unregister it; otherwise every resume would
			// add another callback that uses mCamera.
			holder.addCallback(surfaceCallback = new Callback() {

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int screenWidth, int screenHeight) {

					Parameters parameters = mCamera.getParameters();

					// Example: a 480x800 portrait surface gives minSize = max(1024,480) *
					// max(768,800) = 1024 * 800 = 819200 and maxSizePreferred = 1638400; an
					// 800x480 surface gives 1024 * 768 = 786432.
					int minSize = Math.max(IMAGE_DESIRED_WIDTH, screenWidth)
							* Math.max(IMAGE_DESIRED_HEIGHT, screenHeight);
					int maxSizePreferred = minSize * 2;

					// This portrait-surface block only reports analytics; it does not change the
					// sizes picked below.
					if (screenWidth < screenHeight) {
						List<Size> supportedPreviewSizes = parameters
								.getSupportedPreviewSizes();
						List<Size> supportedPictureSizes = parameters
								.getSupportedPictureSizes();
						if (supportedPreviewSizes.size() == 0) {
							AnalyticsUtils.trackEvent("General",
									"Camera Issues",
									"No supported preview sizes", 0);

						}
						if (supportedPictureSizes.size() == 0) {
							AnalyticsUtils.trackEvent("General",
									"Camera Issues",
									"No supported picture sizes", 0);

						}
						if (supportedPreviewSizes.size() > 0
								&& supportedPictureSizes.size() > 0) {
							Size examplePreviewSize = parameters
									.getSupportedPreviewSizes().get(0);
							Size examplePictureSize = parameters
									.getSupportedPictureSizes().get(0);
							// Starts at 1, adds 2 when the first supported preview size is taller
							// than wide and 4 when the first picture size is, giving 1, 3, 5 or 7.
							int errorDetailCode;
							if (examplePreviewSize.width < examplePreviewSize.height) {
								if (examplePictureSize.width < examplePictureSize.height) {
									errorDetailCode = 7;
								} else {
									errorDetailCode = 3;
								}
							} else {
								if (examplePictureSize.width < examplePictureSize.height) {
									errorDetailCode = 5;
								} else {
									errorDetailCode = 1;
								}
							}
							AnalyticsUtils.trackEvent("General",
									"Camera Issues",
									"screenWidth < screenHeight",
									errorDetailCode);
						}
					}

					Size pickedPreviewSize = null;
					Size pickedPictureSize = null;
					// -1 marks no candidate yet; each search below resets it and keeps the size
					// with the smallest score.
					int diff = -1;
					// Picks the largest preview size that fits inside the surface, scored by
					// leftover area. For 800x480 with 640x480 (dpd 76800) and 800x480 (dpd 0),
					// 800x480 wins. setPreviewSize runs on each improvement, so the last call
					// holds the best size.
					for (Size size : parameters.getSupportedPreviewSizes()) {
						if (size.width <= screenWidth
								&& size.height <= screenHeight) {
							int dpd = screenWidth * screenHeight - size.width
									* size.height;
							if ((diff == -1 || dpd < diff)) {
								pickedPreviewSize = size;
								diff = dpd;
								parameters.setPreviewSize(size.width,
										size.height);
							}
						}
					}
					// With no fitting preview size, the camera keeps its current preview size and
					// the constrained picture search is skipped.
					if (pickedPreviewSize == null) {
						AnalyticsUtils.trackEvent("General", "Camera Issues",
								"Cannot pick optimal previewSize", 0);
					} else {
						diff = -1;
						for (Size size : parameters.getSupportedPictureSizes()) {
							int sizeVal = size.width * size.height;
							// A size qualifies if its area is within [minSize, 2*minSize] and it
							// covers the preview; the score is how far each side is from a whole
							// multiple of the preview side. With preview 800x480 and minSize
							// 786432, 1280x960 (area 1228800) scores 480 + 0 = 480.
							if ((sizeVal >= minSize && sizeVal <= maxSizePreferred)
									&& size.width >= pickedPreviewSize.width
									&& size.height >= pickedPreviewSize.height) {
								int dpd = size.width
										% pickedPreviewSize.width
										+ size.height
										% pickedPreviewSize.height;
								if ((diff == -1 || dpd < diff)) {
									pickedPictureSize = size;
									diff = dpd;
									parameters.setPictureSize(size.width,
											size.height);
								}
							}
						}
					}

					// Fallback: the smallest picture size whose area still reaches minSize,
					// ignoring the upper bound and the preview.
					if (pickedPictureSize == null) {
						if (pickedPreviewSize != null) {
							AnalyticsUtils
									.trackEvent("General", "Camera Issues",
											"Cannot pick optimal pictureSize", 0);
						}
						diff = -1;
						for (Size size : parameters.getSupportedPictureSizes()) {
							int sizeVal = size.width * size.height;
							if (sizeVal >= minSize) {
								int dpd = sizeVal - minSize;
								if ((diff == -1 || dpd < diff)) {
									pickedPictureSize = size;
									diff = dpd;
									parameters.setPictureSize(size.width,
											size.height);
								}
							}
						}
					}

					// If the fallback also finds nothing, the camera's current picture size stays
					// in place.
					if (pickedPictureSize == null) {
						AnalyticsUtils.trackEvent(
								"General",
								"Camera Issues",
								"Cannot pick any pictureSize, using default??",
								0);
					}
					// Sizes the SurfaceView to the chosen preview size in pixels, centred in its
					// parent; the cast requires the parent to be a FrameLayout.
					FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) previewView
							.getLayoutParams();
					layoutParams.width = parameters.getPreviewSize().width;
					layoutParams.height = parameters.getPreviewSize().height;
					layoutParams.gravity = Gravity.CENTER;
					previewView.requestLayout();
					// Parameters take effect only here; the reads below query the camera again, so
					// the logged resolutions are the ones it accepted.
					mCamera.setParameters(parameters);

					final String previewRes = mCamera.getParameters()
							.getPreviewSize().width
							+ "x"
							+ mCamera.getParameters().getPreviewSize().height;
					final String pictureRes = mCamera.getParameters()
							.getPictureSize().width
							+ "x"
							+ mCamera.getParameters().getPictureSize().height;

					SBCLog.d("previewing at: " + previewRes);
					SBCLog.d("taking picture at: " + pictureRes);
					AnalyticsUtils.trackEvent("TakePicture", "PreviewResolution",
							previewRes, 0);
					AnalyticsUtils.trackEvent("TakePicture", "PictureResolution",
							pictureRes, 0);

					// surfaceChanged can run more than once per surface, and each run reapplies
					// parameters and restarts the preview.
					mCamera.startPreview();
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					if (mCamera != null) {
						try {
							mCamera.setPreviewDisplay(holder);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					if (mCamera != null) {
						// Only stops the preview; the camera itself is released in onPause.
						mCamera.stopPreview();
					}
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is removed before the camera is released and nulled, so later surface
		// events cannot reach a null mCamera.
		if (surfaceCallback != null) {
			previewView.getHolder().removeCallback(surfaceCallback);
			surfaceCallback = null;
		}
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.trackActivityView(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.take_picture);

		previewView = (SurfaceView) findViewById(R.id.preview_view);
		// A tap on the preview only focuses; a long press focuses and captures.
		previewView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCamera != null)
					mCamera.autoFocus(null);
			}
		});
		previewView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				focusAndSnap();
				return true;
			}
		});

		findViewById(R.id.take_picture_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						focusAndSnap();
					}
				});
		findViewById(R.id.take_picture_button).setOnLongClickListener(
				new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						focusAndSnap();
						return true;
					}
				});

		findViewById(R.id.photo_tips_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						showPhotoTips();
					}
				});
	}

	private void showPhotoTips() {
		showDialog(DIALOG_PHOTO_TIPS);
		AnalyticsUtils.trackEvent("Scanning", "Photo-tips", "", 0);
	}

	/**
	 * Returns true only when shownPhotoTips is unset, and stores it at once, so the tips show once
	 * per install even if the dialog is never dismissed.
	 */
	private boolean isFirstTime() {
		if (dontcheckForNeedToSeeTips) {
			return false;
		}
		SharedPreferences sp = ScanBizCardApplication.getInstance()
				.getSharedPreferences();
		boolean seenTip = sp.getBoolean("shownPhotoTips", false);
		if (!seenTip) {
			Editor editor = sp.edit();
			editor.putBoolean("shownPhotoTips", true);
			editor.commit();
			dontcheckForNeedToSeeTips = true;
		}
		return !seenTip;
	}

	/**
	 * Capture runs inside the autofocus callback whether or not focus succeeded; a takePicture
	 * exception shows an error dialog. Does nothing when no camera is open.
	 */
	private void focusAndSnap() {
		if (mCamera != null) {
			mCamera.autoFocus(new AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					try {
						mCamera.takePicture(null, null,
								new PictureCallback() {
									@Override
									public void onPictureTaken(byte[] data,
											Camera camera) {
										dealWithPicture(data,
												ImageFormat.JPEG);
									}
								});
					} catch (Exception e) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setTitle(R.string.error)
								.setMessage(
										R.string.device_camera_mode_message_after_fail)
								.setNeutralButton(R.string.ok, null)
								.create().show();
					}
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Camera and d-pad centre keys capture and are consumed; other keys get default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_CAMERA:
			focusAndSnap();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called with the JPEG bytes from the picture callback; first_side_id is copied from the
	 * launching intent, -1 when absent.
	 */
	protected void dealWithPicture(byte[] data, int format) {
		System.gc();
		Intent intent = new Intent(this, CropActivity.class);
		intent.putExtra("first_side_id",
				getIntent().getLongExtra("first_side_id", -1));
		intent.putExtra("isInitialScan", true);
		intent.putExtra("countinueToEdit", true);
		try {
			// Extra raw copy on devices GeneralUtils.isDeviceProbelamatic flags; any failure is
			// only logged and the flow continues.
			if (GeneralUtils.isDeviceProbelamatic()) {
				File f = new File(
						ScanBizCardApplication.getExternalCacheDirectory(),
						"tmpRawImage");
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(data, 0, data.length);
				fos.close();
			}
		} catch (Exception e) {
			SBCLog.w("Problem writing raw image data", e);
		}

		try {
			// decoding may run out of memory; the catch block falls back to a temp file
			Bitmap image = ImageUtils.scaleToWorkingSizeAndDecode(
					new ByteArrayInputStream(data), format);

			if (image != null) {
				String resizedRes = String.format("%sx%s", image.getWidth(),
						image.getHeight());
				SBCLog.d("resized picture to: " + resizedRes);
				AnalyticsUtils.trackEvent("TakePicture",
						"PictureResizedResolution", resizedRes, 0);
			}
			ScanBizCardApplication.getInstance().cacheWorkingImage(image);
		} catch (OutOfMemoryError oome) {
			SBCLog.w("Devices does not have enought memory to create a bitmap now, caching image to file to try again soon",
					oome);
			// try to at least free up some memory
			ScanBizCardApplication.getInstance().takeImageFromCache();
			// Fallback: the JPEG bytes go to a temp file whose Uri and format are sent in the
			// intent in place of a cached bitmap.
			File f;
			try {
				f = File.createTempFile("tmp", "bizCardImg");
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(data, 0, data.length);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				SBCLog.e("Temp file creation FAILED!", oome);
				// If the temp file cannot be written either, the user sees a toast and the
				// activity ends without starting CropActivity.
				Toast.makeText(this,
						"There was an error processing the image", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			f.deleteOnExit();
			intent.setData(Uri.fromFile(f));
			intent.putExtra("image_format", format);
		}

		startActivity(intent);

		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		// OK on the no-camera dialog finishes the activity; the tips dialog just dismisses.
		case DIALOG_NO_CAMERA:
			builder.setTitle("Warning!")
					.setMessage(
							"Can't start the camera! Please try restarting your device.")
					.setNeutralButton(R.string.ok,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
			return builder.create();
		case DIALOG_PHOTO_TIPS:
			builder.setTitle(R.string.photo_tips_title)
					.setMessage(R.string.photo_tips)
					.setNeutralButton(R.string.ok, null);
			return builder.create();
		}
		return super.onCreateDialog(id);
	}
}
