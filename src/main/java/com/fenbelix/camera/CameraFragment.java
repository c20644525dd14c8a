/*
 * Shows a Camera2 preview and takes stills, opening the camera only once the fragment is resumed
 * and the preview surface exists, whichever of onResume or surfaceCreated comes second. onResume
 * starts a background HandlerThread on which the camera, session and image callbacks run, and
 * onPause closes the camera before quitting that thread. Opening goes through openCamera, the
 * StateCallback's onOpened, then startPreview, which sets a repeating preview request once the
 * session is configured. A still goes from takePicture to the ImageReader listener, which saves
 * the JPEG; deliverPicture then reads the file back and posts its bytes to the activity on the
 * main thread.
 */
package com.fenbelix.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenbelix.CameraConstants;
import com.fenbelix.files.ErrorDialog;
import com.fenbelix.files.ImageSaver;
import com.fenbelix.files.PermissionDialog;
import com.fenbetec.CommonUtils;
import com.fenbetec.GeneralUtils;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.util.SBCLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * The Camera2 screen of CardCaptureActivity, on the take_picture layout: a preview of the back
 * camera on its SurfaceView; the shutter takes a JPEG still, which ImageSaver writes to
 * PIC_FILE_NAME and the activity's dealWithPicture receives. The gallery button imports an image
 * instead, answered in the activity under REQUEST_GALLERY_CODE.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {
    private static final String FRAGMENT_DIALOG = "dialog";

    private SurfaceView previewView;
    /**
     * Set and cleared by the SurfaceHolder callbacks; together with isResumed it decides whether
     * the camera may open.
     */
    private boolean surfaceReady;
    /**
     * One fixed path in the external cache, overwritten by each still.
     */
    private File file;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    /**
     * Read from the chosen camera, 90 when the camera does not report it, and sent as the JPEG
     * orientation of each still.
     */
    private int sensorOrientation;
    private HandlerThread backgroundThread;
    /**
     * Exists only between onResume and onPause; the camera, session and reader callbacks all run
     * on its thread.
     */
    private Handler backgroundHandler;
    /**
     * False once closeCamera runs, so a camera whose opening finishes after that is closed instead
     * of kept.
     */
    private volatile boolean cameraWanted;

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.take_picture, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        file = new File(ScanBizCardApplication.getExternalCacheDirectory(), CameraConstants.PIC_FILE_NAME);
        previewView = view.findViewById(R.id.preview_view);
        previewView.getHolder().addCallback(this);
        view.findViewById(R.id.take_picture_button).setOnClickListener(v -> takePicture());
        // Started from the activity, so its result reaches the activity's onActivityResult rather
        // than this fragment.
        view.findViewById(R.id.gallery).setOnClickListener(v -> requireActivity()
                .startActivityForResult(GeneralUtils.createChoosePhotoIntent(), CardCaptureActivity.REQUEST_GALLERY_CODE));
        view.findViewById(R.id.close).setOnClickListener(v -> requireActivity().onBackPressed());
        // Batch capture, flash and photo tips belong to the Camera1 screen.
        view.findViewById(R.id.batchToggle).setVisibility(View.GONE);
        view.findViewById(R.id.flash).setVisibility(View.GONE);
        view.findViewById(R.id.photo_tips_button).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // Opens here only if the surface came first; otherwise surfaceCreated opens the camera.
        if (surfaceReady)
            openCamera();
    }

    @Override
    public void onPause() {
        // The camera closes before the thread quits, since its callbacks run on that thread;
        // quitSafely still lets already queued messages run.
        closeCamera();
        backgroundThread.quitSafely();
        backgroundThread = null;
        backgroundHandler = null;
        super.onPause();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceReady = true;
        if (isResumed())
            openCamera();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surfaceReady = false;
        // Without a surface the preview has no target, so the camera closes even while the
        // fragment stays resumed.
        closeCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CameraConstants.REQUEST_CAMERA_PERMISSION) {
            // A grant opens the camera when the screen resumes.
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Reached on a denial, or on an empty result when the prompt was interrupted.
                ErrorDialog.newInstance(getString(R.string.request_permission)).show(getChildFragmentManager(), FRAGMENT_DIALOG);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void openCamera() {
        // Once a device is held, further calls do nothing.
        if (cameraDevice != null)
            return;
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission nothing opens: either the rationale dialog is shown or the
            // system prompt is raised, and onRequestPermissionsResult handles the answer.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                new PermissionDialog().show(getChildFragmentManager(), FRAGMENT_DIALOG);
            } else {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, CameraConstants.REQUEST_CAMERA_PERMISSION);
            }
            return;
        }
        CameraManager manager = (CameraManager) requireActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Skips cameras without output configurations and front-facing ones; the first
                // other camera, back-facing or of unknown facing, is used.
                if (map == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT))
                    continue;
                Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new Comparator<Size>() {
                    @Override
                    public int compare(Size a, Size b) {
                        // Orders sizes by pixel area in long arithmetic, so 4032x3024 (12,192,768
                        // px) beats 4000x2250 (9,000,000 px); signum turns the difference into the
                        // int a comparator returns.
                        return Long.signum((long) a.getWidth() * a.getHeight() - (long) b.getWidth() * b.getHeight());
                    }
                });
                Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                sensorOrientation = orientation != null ? orientation : 90;
                // The reader captures at the largest JPEG size and holds at most two images at
                // once.
                imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
                imageReader.setOnImageAvailableListener(reader -> {
                    new ImageSaver(reader.acquireNextImage(), file).run();
                    deliverPicture();
                }, backgroundHandler);
                // Set just before opening so onOpened accepts this device; closeCamera may clear
                // it before the device arrives.
                cameraWanted = true;
                manager.openCamera(cameraId, stateCallback, backgroundHandler);
                return;
            }
            // Reached only when no camera passed the filter.
            showCameraError();
        } catch (CameraAccessException | SecurityException e) {
            SBCLog.e("Could not open the camera", e);
            showCameraError();
        }
    }

    private void showCameraError() {
        ErrorDialog.newInstance("Can't start the camera! Please try restarting your device.").show(getChildFragmentManager(), FRAGMENT_DIALOG);
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            synchronized (CameraFragment.this) {
                // Shares the monitor closeCamera holds, so a close cannot run between this check
                // and storing the device.
                if (!cameraWanted) {
                    camera.close();
                    return;
                }
                cameraDevice = camera;
                startPreview();
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            // Clearing the device lets the next openCamera start afresh.
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            FragmentActivity activity = getActivity();
            // Any device error ends the screen rather than retrying.
            if (activity != null)
                activity.finish();
        }
    };

    private void startPreview() {
        try {
            Surface surface = previewView.getHolder().getSurface();
            final CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(surface);
            // Both the preview surface and the reader's surface must be in the session, because
            // later captures may only target surfaces the session was created with; the preview
            // request targets only the preview, so the reader gets frames only from takePicture.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The camera was closed while the session was being set up, so the session is
                    // not kept.
                    if (cameraDevice == null)
                        return;
                    captureSession = session;
                    try {
                        // Continuous autofocus keeps the preview sharp without a separate focus
                        // trigger before each still.
                        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        session.setRepeatingRequest(request.build(), null, backgroundHandler);
                    } catch (CameraAccessException e) {
                        SBCLog.e("Could not start the camera preview", e);
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    FragmentActivity activity = getActivity();
                    if (activity != null)
                        CameraConstants.showToast(activity, "Failed");
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            SBCLog.e("Could not start the camera preview", e);
        }
    }

    private void takePicture() {
        // Taps before the session is configured, or after the camera has closed, are ignored.
        if (cameraDevice == null || captureSession == null)
            return;
        try {
            CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(imageReader.getSurface());
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Rotates the JPEG by the sensor's orientation, which makes it upright for a device
            // held in its natural orientation.
            request.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
            captureSession.capture(request.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            SBCLog.e("Could not take the picture", e);
        }
    }

    /** Runs on the background thread after ImageSaver has written the file. */
    private void deliverPicture() {
        // The cast requires the host to be CardCaptureActivity; once the fragment is detached the
        // picture is dropped.
        final CardCaptureActivity activity = (CardCaptureActivity) getActivity();
        if (activity == null)
            return;
        try {
            final byte[] picture = CommonUtils.getBytesFormInputStream(new FileInputStream(file));
            // dealWithPicture receives the bytes on the main thread, not the camera thread.
            activity.runOnUiThread(() -> activity.dealWithPicture(picture));
        } catch (FileNotFoundException e) {
            SBCLog.e("The picture was not saved", e);
        }
    }

    /**
     * Every step checks for null, so repeated calls from onPause and surfaceDestroyed only close
     * what is still open; the session goes first, then the device, then the reader whose surface
     * both used.
     */
    private synchronized void closeCamera() {
        cameraWanted = false;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }
}
