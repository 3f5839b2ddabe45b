/*
 * Barcode formats that BarcodeGenerator can draw, chosen by getBarcodeType from a lowercase name.
 */
package app.barcode;

public enum BarcodeType {
    QR,
    AZTEC,
    PDF417,
    CODE128,
    CODE39;
    
}
