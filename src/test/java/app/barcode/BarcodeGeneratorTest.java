/*
 * Draws codes with BarcodeGenerator and decodes them with ZXing's MultiFormatReader, checking both
 * the format found and the text. Both tests go through read, which surrounds the drawn bitmap with
 * a white border before decoding. The first test loops over five type names, and the second covers
 * an unrecognised name and an empty value.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The card codes the app draws itself: each barcode type a card names reads back as the card's value. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeGeneratorTest {
    private final BarcodeGenerator generator = new BarcodeGenerator();

    /** Reads a drawn code as a scanner would, with a white margin around it (the generator trims its own). */
    public static Result read(Bitmap bitmap) throws Exception {
        // With a margin of 40, a 200x100 bitmap becomes a 280x180 pixel buffer.
        int margin = 40, width = bitmap.getWidth() + 2 * margin, height = bitmap.getHeight() + 2 * margin;
        int[] pixels = new int[width * height];
        // Every pixel starts opaque white, so the border stays white wherever the drawn bitmap
        // does not overwrite it.
        java.util.Arrays.fill(pixels, 0xFFFFFFFF);
        // The offset margin*width+margin is the index of pixel (40,40). A stride of width puts
        // each source row one full padded row below the previous one.
        bitmap.getPixels(pixels, margin * width + margin, width, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new MultiFormatReader().decode(image);
    }

    @Test
    public void eachBarcodeTypeThatCardsNameReadsBackAsTheCardsValue() throws Exception {
        Map<String, BarcodeFormat> types = Map.of("qrcode", BarcodeFormat.QR_CODE, "aztec", BarcodeFormat.AZTEC,
                "code128", BarcodeFormat.CODE_128, "code39", BarcodeFormat.CODE_39, "pdf417", BarcodeFormat.PDF_417);
        for (Map.Entry<String, BarcodeFormat> type : types.entrySet()) {
            Result read = read(generator.generate("S1001", generator.fromName(type.getKey())));
            // The type name is the failure message, so a failure names the type that broke.
            assertEquals(type.getKey(), type.getValue(), read.getBarcodeFormat());
            assertEquals(type.getKey(), "S1001", read.getText());
        }
    }

    @Test
    public void anUnknownTypeDrawsAQrCodeAndAnEmptyValueNothing() throws Exception {
        assertEquals(BarcodeFormat.QR_CODE, read(generator.generate("S1001", generator.fromName("datamatrix"))).getBarcodeFormat());
        // An empty value gives null instead of a bitmap, so it is never passed to read.
        assertNull(generator.generate("", BarcodeType.CODE128));
    }
}
