/*
 * Shows a legacy android.hardware.Camera preview inside the given RelativeLayout and delivers
 * captured photos as bitmaps. attachPreview opens the camera chosen by the static cameraId and
 * adds a CameraSurfaceView, whose callbacks start and stop the preview. Flash mode and display
 * orientation are kept in fields, so applyPendingSettings can apply them again after switchCamera
 * reopens the camera. takePicture hands the CameraListener a decoded and resized bitmap, mirrored
 * for the front camera. An orientation listener keeps the capture rotation in step with the
 * device, and release frees the camera, removes the view and disables that listener.
 */
package com.camera.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorbedex.dorbedex.Id123Application;

import app.util.AppUtils;
import util.BitmapMirror;

import io.id123.unionid.R;

import java.io.IOException;
import java.util.List;

import app.util.ErrorLogger;

public class CameraPreview {
    private final Context context;
    private final RelativeLayout container;
    private final PreviewCallback previewCallback;
    private final CameraListener listener;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    /**
     * Set only after camera.startPreview succeeds; it guards startPreview, stopPreview and
     * takePicture so none of them acts twice or on a stopped preview.
     */
    private boolean previewing = false;
    private CameraSurfaceView preview = null;
    /**
     * -1 means updateDisplayOrientation has not run yet, and applyPendingSettings then leaves the
     * camera's display orientation alone.
     */
    private int displayOrientation = -1;
    /**
     * Static, so the selected camera carries over to later instances; switchCamera toggles it
     * between 0 and 1.
     */
    public static int cameraId = 0;
    /**
     * Last flash mode set or read; applyPendingSettings reapplies it to a newly opened camera.
     */
    private String flashMode = null;
    private RelativeLayout.LayoutParams layoutParams = null;
    private final OrientationEventListener orientationListener;

    /**
     * Runs when JPEG bytes arrive after takePicture. It reads cameraId at that moment to decide
     * whether to mirror.
     */
    private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bs, Camera camera) {
            try {
                Bitmap bitmap;
                BitmapMirror mirror = new BitmapMirror();
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                bitmap = AppUtils.resizeLargeBitmap(BitmapFactory.decodeByteArray(bs, 0, bs.length, options));
                // The front camera is mirrored, so that camera's result is mirrored again before
                // it is handed on.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    bitmap = mirror.mirror(bitmap);
                }
                listener.onPictureTaken(bitmap);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    };

    public interface CameraListener {
        void onPictureTaken(Bitmap bitmap);
        void onSingleCamera();
        void onCameraUnavailable();

        void setFlashSupported(boolean isFlashSupported);
        void onFlashModeSet(String flashMode);
    }

    public interface PreviewCallback {
        void onResume();
        void onPause();
        void onStart();
        void onSurfaceChanged(int width, int height);
        void onSurfaceCreated();
    }

    CameraPreview(Context context, CameraListener listener, RelativeLayout container) {
        this.context = context;
        this.listener = listener;
        this.container = container;
        // The 3 is the sensor rate passed to OrientationEventListener, the value of
        // SensorManager.SENSOR_DELAY_NORMAL.
        this.orientationListener = new OrientationEventListener(context, 3) {
            @Override
            public void onOrientationChanged(int orientation) {
                try {
                    if (orientation != ORIENTATION_UNKNOWN && camera != null) {
                        Camera.Parameters parameters = camera.getParameters();
                        Camera.CameraInfo camInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(cameraId, camInfo);
                        // Snaps the angle to the nearest multiple of 90: 100 gives 145 / 90 * 90 =
                        // 90, and 359 gives 360, which the modulo below folds to 0.
                        int i = (orientation + 45) / 90 * 90;
                        // facing 1 is the front camera, whose rotation runs the other way. For a
                        // back sensor at 90 with the device at 90, the result is 180; for a front
                        // sensor at 270 with the device at 90, it is (270 - 90 + 360) % 360 = 180.
                        int rotation = camInfo.facing == 1 ? (camInfo.orientation - i + 360) % 360 : (camInfo.orientation + i) % 360;
                        parameters.setRotation(rotation);
                        if (camera != null)  camera.setParameters(parameters);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        };
        // Handed to CameraSurfaceView. A created surface starts the preview, a pause stops it, and
        // size changes are stored so switchCamera can pass them back to the view.
        this.previewCallback = new PreviewCallback() {
            @Override
            public void onResume() {
            }

            @Override
            public void onPause() {
                stopPreview();
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                previewWidth = width;
                previewHeight = height;
            }

            @Override
            public void onSurfaceCreated() {
                startPreview();
            }
        };
    }

    /**
     * Returns null when the camera cannot be opened; callers treat null as unavailable.
     */
    private Camera openCamera() {
        Camera cam = null;
        try {
            cam = Camera.open(cameraId);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return cam;
    }

    /**
     * preview must already exist, because it is used whenever layoutParams is set. Flash mode is
     * applied before focus, and each of these calls rereads and rewrites the camera parameters.
     */
    private void applyPendingSettings() {
        if (layoutParams != null) {
            preview.setLayoutParams(layoutParams);
        }
        if (flashMode != null) {
            setFlashMode(flashMode);
        }
        if (camera != null) {
            if (-1 != displayOrientation) {
                camera.setDisplayOrientation(displayOrientation);
            }
            setContinuousFocus();
        }
    }

    /**
     * Prefers continuous-picture focus, then auto. If neither is supported, the focus mode is left
     * as it was, but the parameters are still written back.
     */
    private void setContinuousFocus() {
        if(camera == null) return;

        Camera.Parameters parameters = camera.getParameters();
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
    }



    private void startPreview() {
        if ((camera != null) && !previewing) {
            try {
                camera.startPreview();
                previewing = true;
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    private void stopPreview() {
        if ((camera != null) && previewing) {
            try {
                camera.stopPreview();
                previewing = false;
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    public void takePicture() {
        if ((camera != null) && previewing) {
            camera.takePicture(null, null, pictureCallback);
            // The camera stops the preview once a picture is taken.
            previewing = false;
        }
    }

    /**
     * The id is flipped before the old camera is released, so openCamera opens the other one. If
     * that open fails, the id stays flipped, camera stays null and only the listener is told. On
     * success, the same surface view is reused and bound to the new camera through its holder.
     */
    public void switchCamera() {
        if (camera == null) return;
        // Any id other than 0 becomes 0, so only cameras 0 and 1 are ever used.
        cameraId = cameraId == 0 ? 1 : 0;
        stopPreview();
        camera.release();
        preview.detach();
        this.camera = null;
        camera = openCamera();
        if (camera == null) {
            listener.onCameraUnavailable();
            return;
        }
        preview.setCamera(camera);
        try {
            camera.setPreviewDisplay(preview.getHolder());
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
        double aspectRatio = getPreviewAspectRatio();

        preview.setAspectRatio(aspectRatio);
        applyPendingSettings();
        // These are the sizes from the last onSurfaceChanged, and they are 0 if that callback has
        // not fired yet.
        preview.setPreviewSize(previewWidth, previewHeight);
        startPreview();

    }

    /**
     * Also caches the mode in flashMode, so a reopened camera receives it through
     * applyPendingSettings.
     */
    public String getFlashMode() {
        if (camera == null) return null;
        Camera.Parameters parameters = camera.getParameters();
        flashMode = parameters.getFlashMode();
        return flashMode;
    }

    /**
     * Returns the smaller of the widest picture ratio and the widest preview ratio, each capped at
     * 4:3. Widest picture 16:9 (1.78) capped to 1.33 with widest preview 1.25 gives 1.25. An empty
     * size list leaves its ratio at 0.0, so the method returns 0.0. Without a camera it returns
     * 4:3.
     */
    public double getPreviewAspectRatio() {
        if (camera == null) return 1.3333333333333333;
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
        List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
        Double picSizeAR = 0.0;
        Double previewSizeAR = 0.0;
        for (Camera.Size size : supportedPictureSizes) {
            double ar = (double)size.width / size.height;
            if (ar > picSizeAR) {
                picSizeAR = ar;
            }
        }
        // both ratios are capped at 4:3; the smaller one is used

        if(picSizeAR > (4D/3D)){
            picSizeAR = 4D/3D;
        }

        for (Camera.Size size : supportedPreviewSizes) {
            double ar = (double)size.width / size.height;
            if (ar > previewSizeAR) {
                previewSizeAR = ar;
            }
        }
        if(previewSizeAR > 4D/3D){
            previewSizeAR = 4D/3D;
        }



        return previewSizeAR > picSizeAR ? picSizeAR : previewSizeAR;
    }

    /**
     * Reacts only to exactly one camera; zero cameras triggers nothing.
     */
    public void checkSingleCamera() {
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras == 1) {
            listener.onSingleCamera();
        }
    }

    /**
     * The orientation listener is disabled even when no camera is open. Otherwise the view is
     * detached and the preview stopped before the camera is released, and only then is the view
     * removed from the layout.
     */
    public void release() {
        orientationListener.disable();
        if (camera == null) return;
        preview.detach();
        stopPreview();
        camera.release();
        camera = null;

        container.removeView(preview);
        preview = null;
    }

    /**
     * On failure it shows a centred toast, notifies the listener and adds no view. The aspect
     * ratio is read from the freshly opened camera before the view is built.
     */
    public void attachPreview() {


        camera = openCamera();
        if (camera == null) {
            Toast toast = Toast.makeText(Id123Application.Companion.getApplication(),
                    Id123Application.Companion.getApplication().getResources().getString(R.string.camera_is_lock_by_other_application), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            listener.onCameraUnavailable();
            return;
        }



        double aspectRatio = getPreviewAspectRatio();
        preview = new CameraSurfaceView(context, camera, previewCallback, aspectRatio);
        container.addView(preview);
        // Places the camera surface above the window contents.
        preview.setZOrderOnTop(true);
        preview.setZOrderMediaOverlay(true);
        applyPendingSettings();
        // Enabled only once a camera is open, so rotation updates start only after the camera is
        // running.
        orientationListener.enable();
    }

    /**
     * Maps the screen rotation to camera display degrees. A back sensor at 90 with ROTATION_0
     * gives 90; a front sensor at 270 with ROTATION_0 gives (360 - 270) % 360 = 90. The result is
     * stored so switchCamera reapplies it.
     */
    public void updateDisplayOrientation(Activity activity) {
        if (camera == null) return;
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        displayOrientation = camInfo.facing == 1 ? (360 - ((camInfo.orientation + degrees) % 360)) % 360 : (camInfo.orientation - degrees + 360) % 360;
        if (camera != null) {
            camera.setDisplayOrientation(displayOrientation);
        }

    }


    /**
     * A null supported list means the device has no flash. The listener hears whether flash is
     * supported on every call, while an unsupported requested mode is silently ignored and the
     * cached field stays unchanged.
     */
    public void setFlashMode(String flashMode) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();

        if(supportedFlashModes==null){
          /* means device has no flash */
            listener.setFlashSupported(false);
            return;
        }
        listener.setFlashSupported(true);

        if (supportedFlashModes.contains(flashMode)) {
            this.flashMode = flashMode;
            parameters.setFlashMode(flashMode);
            listener.onFlashModeSet(flashMode);
            camera.setParameters(parameters);
        }
    }

    /**
     * Cycles auto to on to off to auto. If the current mode is off or null, or the next mode is
     * unsupported, it falls back to auto when that is supported; for example, a null flashMode
     * moves to auto.
     */
    public void cycleFlashMode() {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if(supportedFlashModes==null){
          /* means device has no flash */
            listener.setFlashSupported(false);
            return;
        }
        listener.setFlashSupported(true);
        if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode) && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode) && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)){
            setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }

    }
}
