/*
 * Same capture screen as TakePictureActivity, with camera handling delegated to a CameraPreview
 * built around the SurfaceView. onResume hands it a newly opened camera, and onPause stops,
 * releases and clears that camera. Focus and capture go through doAutoFocus and takePicture. The
 * picture callback set in onCreate routes the JPEG bytes to dealWithPicture, which caches a scaled
 * bitmap or falls back to a temp file before starting CropActivity and finishing.
 */
package com.fenbetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Toast;

import com.fenbetec.util.SBCLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class TakePictureLowResActivity extends Activity {

	private static final int DIALOG_NO_CAMERA = 0;
	private static final int DIALOG_PHOTO_TIPS = 1;
	private static boolean dontcheckForNeedToSeeTips = false;
	
	/**
	 * Created in onCreate and never replaced, so it is non-null in every later lifecycle callback.
	 */
	private CameraPreview mPreview;

	private SurfaceView previewView;

	@Override
	protected void onResume() {
		super.onResume();
		// Any exception while opening or attaching the camera shows the no-camera dialog; the tips
		// check runs only when that succeeded.
		try{
			mPreview.setCamera(Camera.open());
			previewView.requestLayout();
			if (isFirstTime()) {
				showPhotoTips();
			}
		}catch(Exception e){
			showDialog(DIALOG_NO_CAMERA);
		}
		// Runs whether or not the camera opened.
		if(mPreview != null){
			mPreview.resetPictureTaken();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is reached through the preview's mCamera field; setCamera(null) after release
		// leaves CameraPreview without the released instance.
		if(mPreview != null && mPreview.mCamera != null){
			mPreview.mCamera.stopPreview();
			mPreview.mCamera.release();
			mPreview.setCamera(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsUtils.trackActivityView(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.take_picture);
		
		previewView = (SurfaceView) findViewById(R.id.preview_view);
		
		mPreview = new CameraPreview(previewView);
		// Registered once; every picture CameraPreview delivers reaches dealWithPicture as JPEG.
		mPreview.setPictureCallback(new PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				dealWithPicture(data, ImageFormat.JPEG);
			}
		});
		
		// Shared long-press handler for the preview; the capture button gets its own listeners
		// below.
		OnLongClickListener longClick = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mPreview.takePicture();
				return true;
			}
		};

		previewView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPreview.doAutoFocus();
			}
		});
		previewView.setOnLongClickListener(longClick);

		findViewById(R.id.take_picture_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mPreview.takePicture();
					}
				});
		findViewById(R.id.take_picture_button).setOnLongClickListener(
				new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						mPreview.takePicture();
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
	 * Same check and shownPhotoTips key as TakePictureActivity, so the tips show at most once
	 * across both screens; the static flag is per class.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_CAMERA:
			// Capture keys call takePicture directly, with no separate focus call here.
			mPreview.takePicture();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Unlike TakePictureActivity, adds no isInitialScan extra and tracks no resized resolution;
	 * the OutOfMemoryError fallback is the same.
	 */
	protected void dealWithPicture(byte[] data, int format) {
		System.gc();
		Intent intent = new Intent(this, CropActivity.class);
		intent.putExtra("first_side_id",
				getIntent().getLongExtra("first_side_id", -1));
		intent.putExtra("countinueToEdit", true);
		try {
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
			Bitmap image = ImageUtils.scaleToWorkingSizeAndDecode(
					new ByteArrayInputStream(data), format);
			ScanBizCardApplication.getInstance().cacheWorkingImage(image);
		} catch (OutOfMemoryError oome) {
			SBCLog.w("Devices does not have enought memory to create a bitmap now, caching image to file to try again soon",
					oome);
			// try to at least free up some memory
			ScanBizCardApplication.getInstance().takeImageFromCache();
			File f;
			try {
				// On an OutOfMemoryError the bytes go to a temp file whose Uri and image_format
				// are sent in place of the cached bitmap; if that write fails, the activity ends
				// without starting CropActivity.
				f = File.createTempFile("tmp", "bizCardImg");
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(data, 0, data.length);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				SBCLog.e("Temp file creation FAILED!", oome);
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
		// OK on the no-camera dialog finishes the activity.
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
			builder.setMessage(R.string.photo_tips).setNeutralButton(R.string.ok, null).setTitle(R.string.photo_tips_title);
			return builder.create();
		}
		return super.onCreateDialog(id);
	}
}
