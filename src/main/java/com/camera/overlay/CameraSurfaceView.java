/*
 * Draws the camera preview on a surface whose height is its width times a stored ratio. It picks
 * the supported preview size nearest in area to the surface. When the surface is created it binds
 * the camera to the holder and then notifies the PreviewCallback. Each size change notifies the
 * callback before the preview is resized, and destruction calls its onPause. detach unregisters
 * these callbacks and drops the camera.
 */
package com.camera.overlay;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import app.util.ErrorLogger;

/**
 * The surface the camera preview is drawn on. It measures itself to the preview's aspect ratio and
 * tells CameraPreview when the surface is ready or resized.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private final CameraPreview.PreviewCallback callback;
    private Camera camera;
    /**
     * Height per unit of width; zero or less leaves the height to the parent's measure spec.
     */
    private double aspectRatio;

    public CameraSurfaceView(Context context, Camera camera, CameraPreview.PreviewCallback callback, double aspectRatio) {
        super(context);
        this.camera = camera;
        this.callback = callback;
        this.aspectRatio = aspectRatio;
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /** Stops the surface callbacks from reaching a released camera. */
    public void detach() {
        getHolder().removeCallback(this);
        camera = null;
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
        // requestLayout makes onMeasure run again with the new ratio.
        requestLayout();
    }

    /** Sets the camera's preview size closest to the given view size at the current ratio. */
    public void setPreviewSize(int width, int height) {
        if (camera == null || width == 0 || height == 0) return;
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Compares areas only, not shape. For a 1080x1920 surface (2,073,600 pixels), a
            // 1920x1080 size has a difference of 0 and wins over 1280x720.
            if (best == null || Math.abs(size.width * size.height - width * height)
                    < Math.abs(best.width * best.height - width * height)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatio > 0 && width > 0) {
            // Example: width 1080 with ratio 1.5 gives height 1620, whatever height the spec
            // allowed.
            height = (int) (width * aspectRatio);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) return;
        try {
            // If this throws an IOException, the failure is logged and the callback below still
            // runs.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
        callback.onSurfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The callback hears the new size before the camera's preview size changes.
        callback.onSurfaceChanged(width, height);
        setPreviewSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        callback.onPause();
    }
}
