package listener;

import app.barcode.BarcodeResult;

/** Told by BarcodeListener about each barcode the camera reads. */
public interface BusListener {
    void onBarcodeDetected(BarcodeResult result);
}
