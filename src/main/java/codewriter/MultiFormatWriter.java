package codewriter;

import java.util.Map;

import matrix.BitMatrix;
import linear.Code128Writer;
import linear.Code39Writer;
import linear.CodabarWriter;
import linear.Ean13Writer;
import linear.Ean8Writer;
import linear.ItfWriter;
import linear.UpcAWriter;
import qrcode.QrCodeWriter;
import pdf417.PDF417Writer;
import datamatrix.DataMatrixWriter;
import aztec.AztecWriter;

/**
 * Encodes contents by delegating to the writer for the requested barcode format.
 */
public final class MultiFormatWriter implements Writer {

    /**
     * Encodes the contents with the writer for the given format.
     *
     * @param contents    String
     * @param format      Barcode type
     * @param width       Int
     * @param height      Int
     * @param hints       Key value bundle containing encoding hints.
     *
     * @return            BitMatrix representing encoded barcode image
     * @throws            EncodingException if encoding fails
     */
    @Override
    public BitMatrix encode(String contents, 
            BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws EncodingException {

        Writer writer;
        
        // A new writer is created on every call, so no writer instance is reused between encodes.
        // A null format throws NullPointerException here, before any case is reached.
        switch (format) {
            
            case EAN_8:
                writer = new Ean8Writer();
                break;
            case EAN_13:
                writer = new Ean13Writer();
                break;
            case UPC_A:
                writer = new UpcAWriter();
                break;
            case QR_CODE:
                writer = new QrCodeWriter();
                break;
            case CODE_39:
                writer = new Code39Writer();
                break;
            case CODE_128:
                writer = new Code128Writer();
                break;
            case ITF:
                writer = new ItfWriter();
                break;
            case PDF_417:
                writer = new PDF417Writer();
                break;
            case CODABAR:
                writer = new CodabarWriter();
                break;
            case DATA_MATRIX:
                writer = new DataMatrixWriter();
                break;
            case AZTEC:
                writer = new AztecWriter();
                break;
            // Any format without a case ends here with IllegalArgumentException, not
            // EncodingException, so callers catching only the checked exception will not see it.
            default:
                throw new IllegalArgumentException("No encoder available for format " + format);
        }
        // This method checks neither contents nor size. Those, and the meaning of each hint, are
        // left entirely to the chosen writer.
        return writer.encode(contents, format, width, height, hints);
    }

    /**
     * Encodes the contents without hints.
     *
     * @param contents String
     * @param format   Barcode type
     * @param width    Int
     * @param height   Int
     * @return         BitMatrix representing encoded barcode image
     * @throws         EncodingException if encoding fails
     */
    public BitMatrix encodeWithoutHints(String contents, 
    BarcodeFormat format, int width, int height) throws EncodingException {
        // Hints are passed as null, so every writer reachable from encode must accept a null hints
        // map.
        return encode(contents, format, width, height, null);
    }
}
