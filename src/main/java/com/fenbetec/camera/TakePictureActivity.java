/*
 * Runs a full-screen camera preview for photographing cards or badges, and also offers a gallery
 * import. The camera goes through this path: onResume opens it and registers the surface callback,
 * surfaceCreated binds it to the preview surface, and surfaceChanged picks the preview size,
 * picture size and orientation, then starts the preview. A shutter tap autofocuses and then
 * captures. The JPEG bytes, or the bytes of a gallery image, all go through dealWithPicture. That
 * method either opens the review screen, saves and uploads a card directly, or returns a result to
 * the caller in batch mode. Flash mode is stored as an index 0..2 in shared preferences and
 * applied to the camera whenever the surface is created or the flash button cycles it.
 */
package com.fenbetec.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.domain.imagePicker.ChooserType;
import com.domain.imagePicker.ImagePicker;
import com.domain.imagePicker.MediaFile;
import com.domain.imagePicker.MediaSource;
import com.elrito.util.CBFont;
import com.fenbetec.BizCard;
import com.fenbetec.CommonUtils;
import com.fenbetec.GeneralUtils;
import com.fenbetec.ImageUtils;
import com.fenbetec.ManualTranscriptionManager;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;
import com.fenbetec.RateManager;
import com.fenbetec.ReviewScannedDataActivity;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.VersionUtils;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.ApplicationConstants;
import com.fenbetec.util.SBCLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.utility.Utility;

import org.jetbrains.annotations.NotNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Implements the surface callback to manage the preview's lifetime, and the picker callbacks to
 * receive multi-image gallery selections in batch mode.
 */
public class TakePictureActivity extends ParentActionBarActivity implements SurfaceHolder.Callback, ImagePicker.Callbacks {
    private static final int DIALOG_NO_CAMERA = 0;
    private static final int DIALOG_PHOTO_TIPS = 1;
    private static final int REQUEST_GALLERY_CODE = 1001;
    public static final int RESULT_CODE_BATCH_EXPORT = 6;
    private static final int CHOOSER_PERMISSIONS_REQUEST_CODE = 106;
    private ImageView mCameraButton;
    private Camera mCamera;
    private SurfaceView mPreviewView;
    private boolean isBadgeCapture;
    private boolean isBackSide;
    /**
     * Starts at -1, so adjustSurfaceLayoutSize applies centering margins only once this holds a
     * non-negative position.
     */
    private int mCenterPosX = -1;
    private int mCenterPosY;
    protected Size mPictureSize;
    /**
     * Filled by prepareCamera from the camera's supported sizes; determinePictureSize searches it
     * to match the chosen preview size.
     */
    protected List<Size> mPictureSizeList;
    protected Size mPreviewSize;
    /**
     * Filled by prepareCamera; doSurfaceChanged removes entries whose preview fails to start, so
     * this list can shrink during a session.
     */
    protected List<Size> mPreviewSizeList;
    /**
     * Read from the launching intent; when true, the batch toggle stays hidden.
     */
    private boolean isContinue;
    private ImagePicker picker;
    private RadioGroup batchToggle;
    /**
     * Chosen initially by the intent, then tracks the batch radio button; it decides between
     * returning results to the caller and handling the picture here.
     */
    private boolean isBatchEnabled;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera on every resume, because surfaceDestroyed and onDestroy release it.
        prepareCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The camera is a shared system resource, so it is stopped and released here; otherwise
        // other apps could not open it.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.take_picture);
        mPreviewView = findViewById(R.id.preview_view);
        batchToggle = findViewById(R.id.batchToggle);
        isBadgeCapture = getIntent().getBooleanExtra("isBadgeCapture", false);
        isBatchEnabled = getIntent().getBooleanExtra("isBatchEnabled", false);
        isContinue = getIntent().getBooleanExtra("isContinue", false);
        boolean isFromSalesforce = getIntent().getBooleanExtra("isFromSalesforce", false);
        if (isBatchEnabled) {
            // The back-side flag only matters for batch results, so it is read only in batch mode.
            isBackSide = getIntent().getBooleanExtra("isBackSide", false);
        }
        // The multi-select picker is used only when batch mode is on; single mode uses the system
        // chooser in chooseExistingPicture.
        picker = new ImagePicker.Builder(this)
                .setChooserTitle("Select Images")
                .setCopyImagesToPublicGalleryFolder(false)
                .setChooserType(ChooserType.CAMERA_AND_GALLERY)
                .setFolderName("Fenbetec")
                .allowMultiple(true)
                .build();
        mCameraButton = (ImageView) findViewById(R.id.take_picture_button);

        mPreviewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the preview runs autofocus alone. The preview and shutter are disabled
                // until the focus callback re-enables them, so a capture cannot start mid-focus.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    v.setEnabled(false);
                    mCameraButton.setEnabled(false);

                    if (mCamera != null) {
                        try {
                            mCamera.autoFocus(new AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                    mPreviewView.setEnabled(true);
                                    mCameraButton.setEnabled(true);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return true;
                }

                return false;
            }
        });
        // The shutter reacts on touch-down rather than on click, and it disables the preview so a
        // tap-to-focus cannot overlap the capture.
        mCameraButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mPreviewView.setEnabled(false);
                    focusAndSnap();
                    return true;
                }

                return false;
            }
        });
        findViewById(R.id.flash).setOnClickListener(v -> {
            // Cycles the stored flash index 0 → 1 → 2 → 0. For example, a stored 2 becomes (2+1) %
            // 3 = 0, which is FLASH_MODE_OFF. The new index is saved and applied only if the
            // camera supports that mode; otherwise the stored index stays as it was.
            int flashMode = ScanBizCardApplication.getInstance().getSharedPreferences().getInt(getString(R.string.pref_key_flash_res_id), 0);
            flashMode += 1;
            flashMode %= 3;
            String flashModeCheck = getFlashParameter(flashMode);
            if (isFlashModeSupported(flashModeCheck)) {
                ScanBizCardApplication.getInstance().getSharedPreferences()
                        .edit().putInt(getString(R.string.pref_key_flash_res_id), flashMode).commit();
                updateFlashModeParameter();
            }
        });
        findViewById(R.id.gallery).setOnClickListener(v -> {
            openGallery();
        });
        findViewById(R.id.close).setOnClickListener(v -> finishActivity());
        SBCLog.d("opening camera");
        releaseCamera();

        // The batch toggle is shown only to premium users starting a fresh front-side capture, not
        // when continuing, shooting a back side or coming from Salesforce.
        if (VersionUtils.isPremium() && !isContinue && !isBackSide && !isFromSalesforce) {
            batchToggle.setVisibility(View.VISIBLE);
        }
        batchToggle.check(isBatchEnabled ? R.id.batch : R.id.single);
        // The checked button gets black text and the other white, which marks the active mode;
        // isBatchEnabled is updated first so later gallery or capture actions follow the new
        // choice.
        batchToggle.setOnCheckedChangeListener((radioGroup, i) -> {
            RadioButton batch = radioGroup.findViewById(R.id.batch);
            RadioButton single = radioGroup.findViewById(R.id.single);
            isBatchEnabled = batch.isChecked();
            if (batch.isChecked()) {
                batch.setTextColor(Color.BLACK);
                single.setTextColor(Color.WHITE);
            } else {
                batch.setTextColor(Color.WHITE);
                single.setTextColor(Color.BLACK);
            }

        });

    }

    /**
     * Opens the camera if none is held, then caches its supported preview and picture sizes for
     * the size selection in doSurfaceChanged.
     */
    private void prepareCamera() {
        try {
            if (mCamera == null) {
                mCamera = Camera.open();
            }
            Parameters param = mCamera.getParameters();
            mPreviewSizeList = param.getSupportedPreviewSizes();
            mPictureSizeList = param.getSupportedPictureSizes();
        } catch (RuntimeException re) {
            SBCLog.e("Error occured while opening camera", re);
        }
        if (mCamera == null) {
            showDialog(DIALOG_NO_CAMERA);
        } else {
            SBCLog.d(mCamera.toString());

            SurfaceHolder holder = mPreviewView.getHolder();
            // Push-buffer surfaces were required for camera previews on older platform versions;
            // newer ones set the type automatically.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // Registering the callback leads to surfaceCreated and surfaceChanged, which attach
            // and start the preview.
            holder.addCallback(this);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void showPhotoTips() {
        showDialog(DIALOG_PHOTO_TIPS);
    }

    /**
     * Always focuses before shooting. The picture is taken in the focus callback whether or not
     * focus succeeded, so the capture never waits on a failed focus.
     */
    private void focusAndSnap() {
        if (mCamera != null) {
            try {
                mCamera.autoFocus(new AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        try {
                            // Only the JPEG callback is supplied, so dealWithPicture receives
                            // compressed JPEG bytes; the shutter and raw callbacks are null.
                            mCamera.takePicture(null, null, new PictureCallback() {
                                @Override
                                public void onPictureTaken(byte[] data, Camera camera) {
                                    dealWithPicture(data);
                                }
                            });
                        } catch (Exception e) {
                            new AlertDialog.Builder(TakePictureActivity.this)
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.device_camera_mode_message_after_fail)
                                    .setNeutralButton(R.string.ok, null)
                                    .create()
                                    .show();
                        } catch (OutOfMemoryError e) {
                            TakePictureActivity.this.finish();
                        }
                    }
                });
            } catch (RuntimeException re) {
                SBCLog.e("autoFocus failed", re);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        switch (keyCode) {
            // The D-pad center and the hardware camera key trigger the same focus-and-capture as
            // the on-screen shutter.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_CAMERA: {
                focusAndSnap();

                return true;
            }

            // The menu key is consumed with no action, so it never reaches the superclass handler.
            case KeyEvent.KEYCODE_MENU: {


                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles captured or imported image bytes. When the intent carries a first_side_id, the image
     * becomes the back side of that existing card. Otherwise a new card flow starts, whose branch
     * depends on badge mode, batch mode and the quick-scan setting. Every path ends by finishing
     * this activity.
     */
    protected void dealWithPicture(byte[] data) {
        Bitmap cardImage = getBitmap(data);
        long firstSideId = getIntent().getLongExtra("first_side_id", -1);
        // -1 is the default when no first side was given, so any other value means the current
        // shot is a card's back side.
        if (firstSideId != -1) { // flip it!

            BizCard bizCard = new BizCard(false, false);
            // Linking to the first side's id pairs the two images; the review screen is then
            // opened on the first card, not on this new one.
            bizCard.setOtherSideId(firstSideId);

            bizCard.setCardImage(cardImage, true);
            bizCard.setBusinessCardImageUploadStatus(0);

            Intent reviewIntent = new Intent(this, ReviewScannedDataActivity.class);
            reviewIntent.putExtra("card_id", firstSideId);
            reviewIntent.putExtra("not_scan",true);
            reviewIntent.putExtra("first_side_display",false);
            reviewIntent.putExtra("isInitialScan", getIntent().getBooleanExtra("isInitialScan", false));
            ApplicationConstants.isOtherSideCardScanStatus = true;
            startActivity(reviewIntent);
        } else {
            // Counts new captures that still need a backup. commit() writes synchronously, so the
            // count is stored before the activity finishes.
            int backupNeeded = ScanBizCardApplication.getInstance().getSharedPreferences().getInt("BACKUP_NEEDED" , 0);
            backupNeeded++;
            ScanBizCardApplication.getInstance().getSharedPreferences().edit().putInt("BACKUP_NEEDED", backupNeeded).commit();
            RateManager.getInstance().increaseCard();
            if (isBadgeCapture) {
                // In batch mode the image is not processed here: the caller gets RESULT_OK with a
                // badge flag and handles the batch itself.
                if (isBatchEnabled) {
                    Intent intent = new Intent();
                    intent.putExtra("isBadge", true);
                    setResult(RESULT_OK, intent);
                    TakePictureActivity.this.finish();

                } else {
                    // A single badge is saved and queued for upload right away, using one
                    // transcription credit, without opening the review screen.
                    BizCard badgeCard = new BizCard(true, true);
                    if (cardImage != null) {
                        badgeCard.setCardImage(cardImage);
                    }
                    badgeCard.setManualTranscriptionStatus(9);
                    ManualTranscriptionManager.getInstance().useCreditLocally();
                    ScanBizCardApplication.getInstance().setPersistentState(4);
                    Utility.INSTANCE.uploadCards();
                }
            } else if (isBatchEnabled) {
                Intent intent = new Intent();
                intent.putExtra("isBackSide", isBackSide);
                setResult(RESULT_OK, intent);
                TakePictureActivity.this.finish();

            } else {
                // Without quick scan, the raw bytes are written to a temporary image whose Uri
                // goes to the review screen. CLEAR_TOP removes any review instance already above
                // it in the back stack.
                if (!SharePrefsDataProvider.getInstance().isQuickScanEnabled()) {
                    Intent reviewIntent = new Intent(this, ReviewScannedDataActivity.class);
                    reviewIntent.putExtra("first_side_id", firstSideId);
                    reviewIntent.putExtra("isInitialScan", true);
                    reviewIntent.putExtra("countinueToEdit", true);
                    if (data != null) {
                        reviewIntent.setData(ImageUtils.writeTempImage(new ByteArrayInputStream(data)));
                    }
                    reviewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(reviewIntent);
                } else {
                    // With quick scan, the card is created from the scaled bitmap and uploaded
                    // immediately, using one transcription credit, with no review step.
                    BizCard bizCard = new BizCard(true, false);
                    if (cardImage != null) {
                        bizCard.setCardImage(cardImage);
                    }
                    bizCard.setManualTranscriptionStatus(15);
                    ManualTranscriptionManager.getInstance().useCreditLocally();
                    ScanBizCardApplication.getInstance().setPersistentState(3);
                    Utility.INSTANCE.uploadCards();
                }
            }
        }
        TakePictureActivity.this.finish();
    }

    /**
     * Decodes in two passes: the first with inJustDecodeBounds reads only the dimensions without
     * allocating pixels, and the second decodes a scaled bitmap from those dimensions. The result
     * is also saved as a PNG working copy and cached in the application.
     */
    private Bitmap getBitmap(byte[] data) {

        Bitmap cardImage = null;
        try { // compress image to a reasonable size based on its content
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);

            // Zero or negative dimensions mean the bytes are not a decodable image, so decoding is
            // skipped, the activity finishes and null is returned.
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                InputStream str = new ByteArrayInputStream(data);
                cardImage = ImageUtils.decodeAndScaleInputStream(str, opts.outWidth, opts.outHeight);
                if (cardImage != null)
                    SBCLog.d("resized picture to: " + String.format("%sx%s", cardImage.getWidth(), cardImage.getHeight()));

                try {
                    File f = new File(ScanBizCardApplication.getExternalStorageDirectory() + "/cardToScan/");
                    if (!f.exists()) {
                        f.mkdir();
                    }
                    // The working copy always uses the same file name, so each capture overwrites
                    // the previous one in cardToScan.
                    String imageScanText = "123.png";
                    File file = new File(f, imageScanText);
                    FileOutputStream fos = new FileOutputStream(file.getPath());
                    cardImage.compress(Bitmap.CompressFormat.PNG, 40, fos);
                    fos.close();
                    // Picasso's cache is cleared because the reused file name could otherwise make
                    // it show the previous capture.
                    PicassoTools.clearCache(Picasso.with(this));
                    ScanBizCardApplication.getInstance().cacheWorkingImage(cardImage);

                } catch (Exception e2) {
                    e2.printStackTrace();
                }

            } else {
                SBCLog.e("Error in decoding input stream in TakePictureActivity");
                finish();
            }
        } catch (OutOfMemoryError oom) {
            SBCLog.w("Devices does not have enought memory to create a bitmap now, caching image to file to try again soon", oom);
            ScanBizCardApplication.getInstance().takeImageFromCache();
        }
        return cardImage;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener listener = null;

        // Dialogs are created once per id by the legacy showDialog mechanism. The no-camera dialog
        // cannot be cancelled, and its OK button closes the activity, since there is nothing to
        // show without a camera.
        switch (id) {
            case DIALOG_NO_CAMERA:
                builder.setTitle("Warning!");
                builder.setMessage("Can't start the camera! Please try restarting your device.");
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.setCancelable(false);

                break;

            case DIALOG_PHOTO_TIPS:
                builder.setTitle(R.string.photo_tips_title)
                        .setMessage(R.string.photo_tips)
                        .setPositiveButton(R.string.ok, listener);

                break;

            default:
                return super.onCreateDialog(id);
        }

        return builder.create();
    }

    private void updateFlashModeParameter() {
        // A null flash mode means the camera has no flash, so the icon and parameters are left
        // untouched.
        if (mCamera.getParameters().getFlashMode() != null) {
            // The same stored index picks both the camera's flash mode and the button icon, so the
            // two stay in step.
            String flashModeCheck = getFlashParameter(ScanBizCardApplication.getInstance().getSharedPreferences().getInt(getString(R.string.pref_key_flash_res_id), 0));
            int resId = getFlashImage(ScanBizCardApplication.getInstance().getSharedPreferences().getInt(getString(R.string.pref_key_flash_res_id), 0));
            ImageView imageView = findViewById(R.id.flash);
            imageView.setImageResource(resId);


            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(flashModeCheck);
            mCamera.setParameters(parameters);
        }
    }


    /**
     * Returns false when no camera is held, when the camera reports no flash modes (a null list)
     * or when reading parameters throws.
     */
    public boolean isFlashModeSupported(String flashMode) {
        try {
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                List<String> listSupportedFlashModes = params.getSupportedFlashModes();
                return listSupportedFlashModes != null && listSupportedFlashModes.contains(flashMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void openGallery() {
        // Batch mode uses the multi-select picker; single mode uses the system chooser, whose
        // single result arrives in onActivityResult with REQUEST_GALLERY_CODE.
        if (isBatchEnabled) {
            openImagePicker();
        } else {
            chooseExistingPicture();
        }
    }

    protected void chooseExistingPicture() {

        Intent intent = GeneralUtils.createChoosePhotoIntent();

        ScanBizCardApplication.getInstance().setLastAction(3);
        startActivityForResult(intent, REQUEST_GALLERY_CODE);
    }
    private void openImagePicker() {
        // The picker needs both camera and storage access; if either is missing, the runtime
        // request is made and the picker is opened from onRequestPermissionsResult.
        final String[] CHOOSER_PERMISSIONS = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (arePermissionsGranted(CHOOSER_PERMISSIONS)){
            picker.openGallery(TakePictureActivity.this);
        } else{
            requestPermissionsCompat(CHOOSER_PERMISSIONS, CHOOSER_PERMISSIONS_REQUEST_CODE);
        }
    }


    /**
     * Returns false as soon as any permission is not granted; an empty array yields true.
     */
    private boolean arePermissionsGranted(String[] permissions){
        for (String permission:permissions){
            if (ContextCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestPermissionsCompat(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to the picker first, so multi-select results reach
        // onMediaFilesPicked through the picker callbacks.
        picker.handleActivityResult(requestCode, resultCode, data, TakePictureActivity.this, this);

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_GALLERY_CODE && data != null) {
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    try {
                        byte[] imageData;
                        // The chosen gallery image is read fully into memory and then handled
                        // exactly like a camera capture.
                        imageData = CommonUtils.getBytesFormInputStream(getContentResolver().openInputStream(imageUri));
                        // process the picture
                        dealWithPicture(imageData);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == RESULT_CODE_BATCH_EXPORT) {
                openImagePicker();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CHOOSER_PERMISSIONS_REQUEST_CODE && grantResults.length>0){
            // Only the first result, for the CAMERA permission, is checked before the picker
            // opens.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                picker.openGallery(TakePictureActivity.this);
            }
        }
    }

    /**
     * When shooting a back side, closing returns to the review screen of the first side's card
     * rather than just dropping back.
     */
    private void finishActivity() {
        long firstSideId = getIntent().getLongExtra("first_side_id", -1);
        if (firstSideId != -1) {
            Intent intent = new Intent(TakePictureActivity.this, ReviewScannedDataActivity.class);
            intent.putExtra("card_id", firstSideId);
            intent.putExtra("isInitialScan", getIntent().getBooleanExtra("isInitialScan", false));
            startActivity(intent);
            TakePictureActivity.this.finish();

        } else {
            finish();
        }
    }

    /*
     * --------- SurfaceHolder.Callback ---------------------------
     */

    @Override
    public void surfaceCreated(SurfaceHolder sh) {
        try {
            // Any camera opened in prepareCamera is released and reopened here, so the surface
            // always binds a freshly opened instance.
            releaseCamera();
            if (mCamera == null) {
                mCamera = Camera.open();
            }

            if (mCamera != null) {
                try {
                    mCamera.setPreviewDisplay(sh);
                    // Applied once the preview display is set, so the stored flash choice and its
                    // icon take effect for each new surface.
                    updateFlashModeParameter();
                } catch (IOException e) {
                    // If the surface cannot be bound, the camera is released so it is not held
                    // without a preview.
                    mCamera.release();
                    mCamera = null;
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
        doSurfaceChanged(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder sh) {
        // The preview cannot run without a surface, so the camera is stopped and released;
        // onResume reopens it.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Stops the preview before changing sizes, because preview size cannot change while the
     * preview runs. It picks the preview size closest in aspect ratio, then a matching picture
     * size, resizes the view and applies the parameters. If startPreview fails, the failing
     * preview size is dropped from the list and selection is retried until no sizes remain.
     */
    private void doSurfaceChanged(int width, int height) {
        if (mCamera == null) {
            return;
        }
        mCamera.stopPreview();

        Parameters param = mCamera.getParameters();

        Size pSize = determinePreviewSize(width, height);
        Size ppSize = determinePictureSize(pSize);

        // Both sizes are stored before configureCameraParameters, which reads them from these
        // fields.
        mPreviewSize = pSize;
        mPictureSize = ppSize;

        adjustSurfaceLayoutSize(pSize, width, height);
        configureCameraParameters(param);

        try {
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // For example, with three preview sizes where the chosen one fails, it is removed and
            // the retry picks the best of the remaining two.
            mPreviewSizeList.remove(mPreviewSize);
            mPreviewSize = null;
            if (mPreviewSizeList.size() > 0) {
                surfaceChanged(null, 0, width, height);
            } else {
                Toast.makeText(this, CBFont.getMuseo300Font("Can't start preview"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the supported preview size whose width/height ratio is closest to the surface's. For
     * a 1080x1920 surface (ratio 0.5625), 1280x720 (1.78, diff 1.21) loses to 640x480 (1.33, diff
     * 0.77). On ties the earlier entry wins because the comparison is strict; an empty list gives
     * null.
     */
    protected Size determinePreviewSize(int width, int height) {
        float targetRatio = (float) width / height;
        float minDiff = Float.MAX_VALUE;
        Size optimalSize = null;

        // Find the size whose aspect ratio is closest to the target
        for (Size size : mPreviewSizeList) {
            float ratio = (float) size.width / size.height;
            float diff = Math.abs(targetRatio - ratio);
            if (diff < minDiff) {
                optimalSize = size;
                minDiff = diff;
            }
        }

        return optimalSize;
    }

    /**
     * An exact match with the preview size is preferred, so the captured frame has the same shape
     * as the preview; otherwise the picture size with the closest aspect ratio is used.
     */
    protected Size determinePictureSize(Size previewSize) {
        Size retSize = null;
        for (Size size : mPictureSizeList) {
            if (size.equals(previewSize)) {
                return size;
            }
        }

        float targetRatio = (float) previewSize.width / previewSize.height;
        float minDiff = Float.MAX_VALUE;

        for (Size size : mPictureSizeList) {
            float ratio = (float) size.width / size.height;
            float diff = Math.abs(targetRatio - ratio);
            if (diff < minDiff) {
                retSize = size;
                minDiff = diff;
            }
        }

        return retSize;
    }

    /**
     * Scales the preview size so its height fills the available height, and only ever grows the
     * view. For preview 1920x1080 in a 1080x1920 area: fact = 1920/1080 ≈ 1.78, giving about
     * 3413x1920. The width grows to 3413 while the height stays at the view's current height if
     * that is already 1920.
     */
    protected void adjustSurfaceLayoutSize(Size previewSize, int availableWidth, int availableHeight) {
        float tmpLayoutHeight, tmpLayoutWidth;

        tmpLayoutHeight = previewSize.height;
        tmpLayoutWidth = previewSize.width;
        float fact;
        fact = availableHeight / tmpLayoutHeight;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPreviewView.getLayoutParams();

        int layoutHeight = (int) (tmpLayoutHeight * fact);
        int layoutWidth = (int) (tmpLayoutWidth * fact);
        // Layout params are set only when the computed size differs from the current view size, so
        // the surfaceChanged calls that follow stop once the sizes agree.
        if (layoutWidth != mPreviewView.getWidth() || layoutHeight != mPreviewView.getHeight()) {
            if (layoutHeight > mPreviewView.getHeight()) {
                layoutParams.height = layoutHeight;
            } else {
                layoutParams.height = mPreviewView.getHeight();
            }

            if (layoutWidth > mPreviewView.getWidth()) {
                layoutParams.width = layoutWidth;
            } else {
                layoutParams.width = mPreviewView.getWidth();
            }

            if (mCenterPosX >= 0) {
                layoutParams.topMargin = mCenterPosY - (layoutHeight / 2);
                layoutParams.leftMargin = mCenterPosX - (layoutWidth / 2);
            }
            mPreviewView.setLayoutParams(layoutParams); // this will trigger another surfaceChanged invocation.
        }
    }

    /**
     * Rotates the preview to suit the display, since the camera sensor's natural orientation is
     * landscape. For example, a portrait display (ROTATION_0) gets 90 degrees. It then applies the
     * sizes chosen in doSurfaceChanged, and continuous-picture focus where available.
     */
    protected void configureCameraParameters(Parameters cameraParams) {
        int angle;
        Display display = getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0: // This is display orientation
                angle = 90; // This is camera orientation
                break;
            case Surface.ROTATION_90:
                angle = 0;
                break;
            case Surface.ROTATION_180:
                angle = 270;
                break;
            case Surface.ROTATION_270:
                angle = 180;
                break;
            default:
                angle = 90;
                break;
        }
        mCamera.setDisplayOrientation(angle);
        // mPreviewSize and mPictureSize must already be set; doSurfaceChanged assigns them right
        // before this call.
        cameraParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        cameraParams.setPictureSize(mPictureSize.width, mPictureSize.height);

        List<String> supportedFocusModes = cameraParams.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        mCamera.setParameters(cameraParams);
    }

    @Override
    public void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source) {
        Intent intent = new Intent();
        intent.putExtra("isFromGallery", true);
        intent.putExtra("isBadge", isBadgeCapture);
        intent.putExtra("files", imageFiles);
        setResult(RESULT_OK, intent);
        TakePictureActivity.this.finish();
    }

    @Override
    public void onImagePickerError(@NotNull Throwable error, @NotNull MediaSource source) {

    }

    @Override
    public void onCanceled(@NotNull MediaSource source) {

    }
    /**
     * Maps the stored flash index to its button icon; any index outside 0..2 shows the disabled
     * icon.
     */
    private int getFlashImage(int flashParameter) {
        switch (flashParameter) {
            case 0:
                return R.drawable.flash_disable_state;
            case 1:
                return R.drawable.flash_auto_state;
            case 2:
                return R.drawable.flash_enable;
        }
        return R.drawable.flash_disable_state;
    }

    /**
     * Maps the stored flash index to a camera flash mode: 0 off, 1 on, 2 torch. Any other index
     * falls back to off, matching the default of 0 used when no preference is stored.
     */
    private String getFlashParameter(int flashParameter) {
        switch (flashParameter) {
            case 0:
                return Camera.Parameters.FLASH_MODE_OFF;
            case 1:
                return Camera.Parameters.FLASH_MODE_ON;
            case 2:
                return Camera.Parameters.FLASH_MODE_TORCH;
        }
        return Camera.Parameters.FLASH_MODE_OFF;
    }
}
