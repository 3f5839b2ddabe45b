package dc;

import app.barcode.BarcodeResult;

/** Told by ScanProcessor about each barcode the camera reads. */
public interface ProfileRepository {
    void onBarcodeScanned(BarcodeResult barcodeResult);
}
