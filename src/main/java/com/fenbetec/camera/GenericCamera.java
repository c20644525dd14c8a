package com.fenbetec.camera;

import android.app.Activity;
import android.content.Intent;

import com.fenbetec.AbstractScanCardActivity;

/**
 * Home's entry to the camera: starts TakePictureActivity for the kind of capture asked for. A batch
 * capture comes back to the calling activity as a result under CAPTURE_MULTIPLE_IMAGE_REQUEST_CODE;
 * a single card goes on from the camera screen to its review.
 */
public class GenericCamera {
    private final Activity activity;
    private long firstSideId = -1;
    private boolean initialScan;

    public GenericCamera(Activity activity) {
        this.activity = activity;
    }

    /** The card whose other side is to be captured. */
    public void setFirstSideId(long firstSideId) {
        this.firstSideId = firstSideId;
    }

    public void setInitialScan(boolean initialScan) {
        this.initialScan = initialScan;
    }

    public void takePicture() {
        Intent intent = new Intent(activity, TakePictureActivity.class);
        intent.putExtra("first_side_id", firstSideId);
        intent.putExtra("isInitialScan", initialScan);
        start(intent);
    }

    public void takePictureForBadge() {
        Intent intent = new Intent(activity, TakePictureActivity.class);
        intent.putExtra("isBadgeCapture", true);
        start(intent);
    }

    /**
     * The next picture of a batch under review (BatchReviewFragment): a back side of the last card
     * or a new card, in badge mode or not.
     */
    public void takePictureForBatchExport(boolean isBackSide, boolean isBatchEnabled, boolean isBadge) {
        Intent intent = new Intent(activity, TakePictureActivity.class);
        intent.putExtra("isBackSide", isBackSide);
        intent.putExtra("isBatchEnabled", isBatchEnabled);
        intent.putExtra("isBadgeCapture", isBadge);
        intent.putExtra("isContinue", true);
        start(intent);
    }

    private void start(Intent intent) {
        activity.startActivityForResult(intent, AbstractScanCardActivity.CAPTURE_MULTIPLE_IMAGE_REQUEST_CODE);
    }
}
