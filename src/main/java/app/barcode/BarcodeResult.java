package app.barcode;

/** One barcode read by the camera: the text it encodes. */
public final class BarcodeResult {
    private final String value;

    public BarcodeResult(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
