/*
 * Base for scan screens: it starts image import, camera capture, badge capture and batch-export
 * capture, and turns an import or camera result into a crop step. onActivityResult decodes and
 * caches the picked or captured image and stores a CropActivity intent in activityToStart.
 * onResume, which runs after the result is delivered, starts that pending intent; otherwise it
 * shows the quick or badge scan return dialog for persistent states 3 and 4 and calls the subclass
 * hook onResumeCalled. When Utility reports the day complete, onResume also starts a Play in-app
 * flexible update check, whose listener completes the update once it is downloaded.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elrito.util.CBFont;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.fenbetec.camera.GenericCamera;
import com.fenbetec.util.SBCAnalytics;
import com.fenbetec.util.SBCLog;
import com.ui.SBCDialogFactory;
import com.utility.Utility;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Abstract activity for card scan actions 
 */
public abstract class AbstractScanCardActivity extends ParentActionBarActivity {

	/**
	 * Request code for picking an existing image; this result must carry data with the image Uri.
	 */
	private static final int IMPORT_IMAGE_REQUEST_CODE = 1;
	
	/**
	 * Request code for the native camera, whose image is read from NATIVE_CAMERA_FILE_URI instead
	 * of the result data.
	 */
	private static final int CAPTURE_IMAGE_REQUEST_CODE = 2;

	public static final int CAPTURE_MULTIPLE_IMAGE_REQUEST_CODE = 3;
	
	/**
	 * Fixed file in the external cache directory for the native camera image; every capture reuses
	 * this one name, so a new capture replaces the last.
	 */
	protected static final Uri NATIVE_CAMERA_FILE_URI = Uri.fromFile(new File(ScanBizCardApplication.getExternalCacheDirectory(), "tmpImageFromCamera.jpg"));

	protected static final Uri CROP_IMAGE_URI = Uri.fromFile(new File(ScanBizCardApplication.getExternalCacheDirectory(), "tmpImageCrop.jpg"));

    /** The intent to be started by this activity */
	protected Intent activityToStart;
	
	private static final int REQUEST_CODE_APP_UPDATE = 2020;

	private AppUpdateManager appUpdateManager;
	/** Broadcast receiver of the activity */ 
	protected BroadcastReceiver mIntentReceiver;
	
	/** True if our display receiver has been registered */
	protected boolean receiverRegistered;
	
	/** The first side id. */
	private Long firstSideId = null;

    /**
     * Session-only state, null until setNonpersistentState is called; onActivityResult sets it to
     * 0 when it queues a crop.
     */
    protected Integer nonpersistentState;

	@Override
	protected void onResume() {
		super.onResume();

		// The update check runs only when Utility reports the day complete; saveLastUpdateDate is
		// called when an update flow starts.
		if (Utility.INSTANCE.isDayComplete()) {
			checkForUpdate();
		}
		final ScanBizCardApplication app = ScanBizCardApplication.getInstance();
		
		// Start a pending activity (like the image cropper) if there is one.
		if(activityToStart != null) {
			activityToStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(activityToStart);
			activityToStart = null;
		}
		// Otherwise tell the user about a finished quick or badge scan
		else {
			// State 4 selects the badge-scan text and state 3 the quick-scan text.
			if(app.getPersistentState() == 3 || 
					app.getPersistentState() == 4 ) {
				showQuickScanReturnDialog(app.getPersistentState() == 4);
			}

			onResumeCalled();
		}
	}
	
	/**
	 * Abstract method, will be called when the activity is resumed
	 */
	protected abstract void onResumeCalled();
	
	/**
	 * Sets the first side id.
	 *
	 * @param cardId the new first side id
	 */
	protected void setFirstSideId(long cardId) {
		firstSideId = cardId;
	}	
	
	/**
	 * Choose existing picture.
	 */
	protected void chooseExistingPicture() {
		Intent intent = GeneralUtils.createChoosePhotoIntent();
		ScanBizCardApplication.getInstance().setLastAction(3);
		startActivityForResult(intent, IMPORT_IMAGE_REQUEST_CODE);
	}


	/**
	 * Take new picture.
	 */
	protected void takeNewPicture() {
		GenericCamera camera = new GenericCamera(this);
		// For a second side the camera gets the first side id and the isInitialScan flag; only a
		// new card logs the "scan_newcard" analytics event.
		if(firstSideId != null) {
			camera.setFirstSideId(firstSideId);
			camera.setInitialScan(getIntent().getBooleanExtra("isInitialScan",false));
			camera.takePicture();
		}
		else {
			SBCAnalytics.getInstance().addMixpanelEvent("scan_newcard");
			camera.takePicture();
		}
	}


	/**
	 * Take picture for badge.
	 */
	protected void takePictureForBadge(){
		GenericCamera camera = new GenericCamera(this);
		camera.takePictureForBadge();
	}


	/**
	 * Take picture for scan batch export
	 */
	protected void takePictureForBatchExport(boolean isBadgeScan, boolean isBatchExport, boolean isSingleExport){
		GenericCamera camera = new GenericCamera(this);
		camera.takePictureForBatchExport(isBadgeScan,isBatchExport,isSingleExport);
	}

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Cancelled or failed results are ignored for every request code.
	    if (resultCode != RESULT_OK)
			return;

        switch (requestCode) {
            case IMPORT_IMAGE_REQUEST_CODE:
            case CAPTURE_IMAGE_REQUEST_CODE:
                // An import needs the result data for its Uri; a camera result does not, since its
                // image was written to NATIVE_CAMERA_FILE_URI.
                if ((requestCode == IMPORT_IMAGE_REQUEST_CODE && data != null) || (requestCode == CAPTURE_IMAGE_REQUEST_CODE )) {

                    Uri uri;
                    if (requestCode == IMPORT_IMAGE_REQUEST_CODE) {
                        uri = data.getData();
                    } else {
                        uri = NATIVE_CAMERA_FILE_URI;
                    }

                    Intent cropIntent;
                    try {
                        cropIntent = new Intent(AbstractScanCardActivity.this, CropActivity.class);
                        try {
                            // Decode and cache the image
                            ScanBizCardApplication.getInstance().cacheWorkingImage(ImageUtils.decodeAndScaleUri(this, uri));
                            cropIntent.setData(uri);
                        } catch (FileNotFoundException e) {
                            SBCLog.e("No image from camera URI", e);

                            // Fall back to the image returned in the result data
                            if (data != null && requestCode == CAPTURE_IMAGE_REQUEST_CODE) {
                                ScanBizCardApplication.getInstance().cacheWorkingImage(ImageUtils.decodeAndScaleUri(this, data.getData()));
                                cropIntent.setData(data.getData());
                            }
                        }
                        cropIntent.putExtra("isInitialScan", true);
                        cropIntent.putExtra("countinueToEdit", true);
						cropIntent.putExtra("source", "import");

                        if (this.firstSideId != null) {
                            cropIntent.putExtra("first_side_id", this.firstSideId);
                        }

                        // The crop activity is started in onResume
                        activityToStart = cropIntent;
                        setNonpersistentState(0);
						GeneralUtils.trackScan();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        showError(getString(R.string.file_not_found));
						activityToStart = null;
                    } catch (OutOfMemoryError oome) {
                        // Give up on this image
						activityToStart = null;
                        break;

                    }
                }
                break;
        }
	}
	
	/**
	 * Show error.
	 * 
	 */
	private void showError(String error) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(error)
				.setNeutralButton(R.string.ok, null)
				.create()
				.show();
	}

    /**
     * Get the non sticky persistent state
     * @return
     */
    public Integer getNonpersistentState() {
        return nonpersistentState;
    }

    /**
     * Set the persistent state to one of the state values, only valid for the current session
     * @param state state value to be persisted
     */
    public void setNonpersistentState(int state) {
        this.nonpersistentState = state;
    }

    /**
     * Show dialog for navigating back to quick or badge scan case
     * @param isBadgeScan
     */
    protected void showQuickScanReturnDialog(boolean isBadgeScan){
        // The state is reset to 0 before the dialog is shown, so the next resume does not show it
        // again.
        ScanBizCardApplication.getInstance().setPersistentState(0);
        SBCDialogFactory.INSTANCE.showAlertDialog(this, isBadgeScan ? CBFont.getMuseo300Font(R.string.badge_scan_return).toString() : CBFont.getMuseo300Font(R.string.quick_scan_return).toString(),null);
    }

    protected void showKeyboard(final View editTextForKeyboard) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editTextForKeyboard, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
	public void hideKeyboard() {
		if (!isFinishing()) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			}
		}
	}

	/**
	 * Once the flexible update has downloaded, the listener installs it and unregisters itself;
	 * other install states are ignored.
	 */
	private InstallStateUpdatedListener listener = new InstallStateUpdatedListener() {
		@Override
		public void onStateUpdate(InstallState installState) {
			switch (installState.installStatus()) {
				case InstallStatus.DOWNLOADED:
					appUpdateManager.completeUpdate();
					appUpdateManager.unregisterListener(listener);
					break;
			}
		}
	};

	private void checkForUpdate() {
		// Each call creates a new manager and registers the listener on it.
		appUpdateManager = AppUpdateManagerFactory.create(this);
		appUpdateManager.registerListener(listener);
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
			@Override
			public void onSuccess(AppUpdateInfo appUpdateInfo) {
				// An update flow starts only when an update is available and flexible updates are
				// allowed for it.
				if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
						appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
					try {
						Utility.INSTANCE.saveLastUpdateDate();
						appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, AbstractScanCardActivity.this, REQUEST_CODE_APP_UPDATE);
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

}
