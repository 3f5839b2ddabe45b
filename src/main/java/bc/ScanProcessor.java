/*
 * Forwards each barcode result from the camera source, unchanged, to the ProfileRepository given
 * at construction through its onBarcodeScanned.
 */
package bc;

import com.obmeren.camera.CameraSource;

import app.barcode.BarcodeResult;
import dc.ProfileRepository;

/** Passes the camera's detections to the scanning screen. */
public final class ScanProcessor implements CameraSource.Processor {
    private final ProfileRepository listener;

    public ScanProcessor(ProfileRepository listener) {
        this.listener = listener;
    }

    @Override
    public void receiveDetection(BarcodeResult result) {
        listener.onBarcodeScanned(result);
    }
}
