/*
 * Hands each camera detection, unchanged, to a BusListener, on whichever thread the camera calls
 * receiveDetection from.
 */
package detector;

import com.obmeren.camera.CameraSource;

import app.barcode.BarcodeResult;
import listener.BusListener;

/** Passes the camera's detections to the identity-exchange scanner. */
public final class BarcodeListener implements CameraSource.Processor {
    private final BusListener listener;

    public BarcodeListener(BusListener listener) {
        this.listener = listener;
    }

    @Override
    public void receiveDetection(BarcodeResult result) {
        listener.onBarcodeDetected(result);
    }
}
