package com.fenbetec;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.fenbetec.camera.TakePictureActivity;
import com.fenbetec.util.SBCAnalytics;

public class Salesforce1Activity extends AbstractScanCardActivity {
    /**
     * Request code for the settings page opened from the permission dialog; no result is read for
     * it, onPostResume checks the permission instead.
     */
    private static final int REQUEST_PERMISSION_SETTINGS = 103;
    private static final int CAMERA_PERMISSION_CONSTANT = 100;
    private ExternalAppHelper mHelper;
    private boolean firstRun = true;
    private boolean cameraStarted = false;
    private boolean sentToSettingsCamera = false;
    // True from the camera start until its result; while set, a resume does not end this screen.
    private boolean pictureRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SBCAnalytics.getInstance().addMixpanelEvent("salesforce1_invocation");
        mHelper = ExternalAppHelper.getInstance();
        // Set before any capture so the scan flow knows where to return; cleared again when this
        // screen finishes.
        mHelper.setCallbackUrl("salesforce1:// ");
        mHelper.setFriendlyName("Salesforce1");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3 is the request code takeNewPicture uses; clearing the flag lets the next resume finish
        // this screen.
        if(requestCode == 3) {
            pictureRequested = false;
        }
    }

    @Override
    protected void onResumeCalled() {
        // Only the first resume starts capture. A later resume clears the helper's callback and
        // account and finishes, unless the camera was started and has not returned yet or a
        // settings visit for the camera permission is pending.
        if(firstRun) {
            firstRun = false;
            final Intent intent = getIntent();
            final Uri targetURI = intent.getData();
            // Any host that is neither empty nor starts with accountId starts no capture, so the
            // next resume finishes the screen.
            String hostName = targetURI.getHost();
            if(hostName.length() == 0) { // salesforce1:// (without account)
                if(!cameraStarted) {
                    cameraStarted = true;
                    takePicture();
                }
            } else if(hostName.startsWith("accountId")) { // salesforce1://accountId=<accountId>
                // E.g. host "accountId=abc" splits on "=" into ["accountId", "abc"], and "abc" is
                // stored as the account.
                final String[] parts = hostName.split("=");
                final String accountId = parts[1];
                mHelper.setSalesforceAccount(accountId);
                if(!cameraStarted) {
                    cameraStarted = true;
                    takePicture();
                }
            }
        } else if(!pictureRequested && !sentToSettingsCamera) {
            ExternalAppHelper.getInstance().setCallbackUrl(null);
            ExternalAppHelper.getInstance().setSalesforceAccount(null);
            finish();
        }
    }

    private void takePicture() {
        // Without the permission: when a rationale is due it is requested again; when it was asked
        // before and no rationale is due, a dialog offers the settings page; on a first ask it is
        // requested directly.
        if (ActivityCompat.checkSelfPermission(Salesforce1Activity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Salesforce1Activity.this, android.Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(Salesforce1Activity.this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_CONSTANT);
            } else if(CBPreferences.isCameraPermission()) {
                // user has tried before and not accepted
                new AlertDialog.Builder(Salesforce1Activity.this).setPositiveButton(CBFont.getMuseo300Font(R.string.grant), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sentToSettingsCamera = true;
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
                    }
                }).setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), null).setTitle(CBFont.getMuseo700Font(R.string.access_camera))
                        .setMessage(CBFont.getMuseo300Font(R.string.access_camera_txt))
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(Salesforce1Activity.this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_CONSTANT);
            }
            // Set after every path so a later refusal with no rationale due leads to the settings
            // dialog.
            CBPreferences.saveCameraPermission(true);
        } else {
            takeNewPicture();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERMISSION_CONSTANT:
                // A denial does nothing here; the resume that follows ends the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeNewPicture();
                }
                break;
        }
    }

    @Override
    protected void takeNewPicture() {
        // Set before launching so the resume that follows the capture screen does not end this
        // screen.
        pictureRequested = true;
        final Intent intent = new Intent(this, TakePictureActivity.class);
        intent.putExtra("isFromSalesforce", true);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Only after a settings visit; if the permission is still missing, the flag stays set and
        // the screen stays open.
        if(sentToSettingsCamera) {
            if (ActivityCompat.checkSelfPermission(Salesforce1Activity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Got camera permission
                sentToSettingsCamera = false;
                takeNewPicture();
            }
        }
    }
}
