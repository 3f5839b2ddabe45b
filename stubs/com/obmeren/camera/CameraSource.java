/*
 * Stand-in for the device camera with its barcode detector (Mobile Vision on a phone). There is no
 * camera on the JVM: a run or a test hands in the value the camera would have read with
 * CameraSource.scan(value), and the running source passes it to the app's processor as one
 * detection. Everything after that is the app's own code.
 */
package com.obmeren.camera;

import android.content.Context;

import app.barcode.BarcodeResult;

public class CameraSource {
    /** What the app gives the camera source to receive detections. */
    public interface Processor {
        void receiveDetection(BarcodeResult result);
    }

    private static CameraSource running;
    private Processor processor;

    public CameraSource(Context context, GraphicOverlay<?> overlay) {
    }

    public void setFacing(int facing) {
    }

    public void setProcessor(Processor processor) {
        this.processor = processor;
    }

    public void setBarcodeListener(Processor listener) {
        this.processor = listener;
    }

    void start() {
        running = this;
    }

    void stop() {
        if (running == this) {
            running = null;
        }
    }

    public void release() {
        stop();
        processor = null;
    }

    /** Delivers a scanned value to the source that is showing; false when no camera is running. */
    public static boolean scan(String value) {
        CameraSource source = running;
        if (source == null || source.processor == null) {
            return false;
        }
        source.processor.receiveDetection(new BarcodeResult(value));
        return true;
    }
}
