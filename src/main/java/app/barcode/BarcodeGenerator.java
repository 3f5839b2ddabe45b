/*
 * Turns a string into a barcode bitmap with ZXing and trims its white margin. encode picks a
 * format and pixel size from the BarcodeType, draws the resulting bit matrix as black and white
 * pixels into an RGB_565 bitmap, then passes it to the companion's cropping step. generate and
 * generateWithCorrection are thin entry points into encode, the first fixing error correction at M
 * through generate$default. getBarcodeType, also reached through fromName, maps lowercase names to
 * a BarcodeType with QR as the fallback.
 */
package app.barcode;

import android.graphics.Bitmap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.util.AppUtils;

import java.util.HashMap;

import app.util.ErrorLogger;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public final class BarcodeGenerator {
    public static final Companion companion = new Companion((DefaultConstructorMarker) null);

    /**
     * Returns null for a null or empty string or when encoding throws; the error-correction level
     * only reaches the QR branch, and the other formats ignore it.
     */
    public final Bitmap encode(String str, BarcodeType barcodeType, ErrorCorrectionLevel correctionLevel) {
        BitMatrix generateMultipleFormatWriter;
        Intrinsics.checkNotNullParameter(barcodeType, "barcodeType");
        Intrinsics.checkNotNullParameter(correctionLevel, "correctionLevel");
        Bitmap bitmap = null;
        try {
            if (!AppUtils.isNullOrEmpty(str)) {
                if (barcodeType == BarcodeType.QR) {
                    HashMap hashMap = new HashMap();
                    hashMap.put(EncodeHintType.ERROR_CORRECTION, correctionLevel);
                    // QR asks for 300 by 300; Aztec asks for 500 by 500; PDF417, Code 128 and Code
                    // 39 ask for 500 by 250. The matrix returned sets the bitmap size.
                    generateMultipleFormatWriter = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, 300, 300, hashMap);
                    Intrinsics.checkNotNullExpressionValue(generateMultipleFormatWriter, "{\n                    va\u2026, size)\n                }");
                } else if (barcodeType == BarcodeType.AZTEC) {
                    generateMultipleFormatWriter = new MultiFormatWriter().encode(str, BarcodeFormat.AZTEC, 500, 500);
                    Intrinsics.checkNotNullExpressionValue(generateMultipleFormatWriter, "{\n                    Mu\u2026, size)\n                }");
                } else if (barcodeType == BarcodeType.PDF417) {
                    generateMultipleFormatWriter = new MultiFormatWriter().encode(str, BarcodeFormat.PDF_417, 500, 250);
                    Intrinsics.checkNotNullExpressionValue(generateMultipleFormatWriter, "{\n                    Mu\u2026l_size)\n                }");
                } else if (barcodeType == BarcodeType.CODE128) {
                    generateMultipleFormatWriter = new MultiFormatWriter().encode(str, BarcodeFormat.CODE_128, 500, 250);
                    Intrinsics.checkNotNullExpressionValue(generateMultipleFormatWriter, "{\n                    Mu\u2026l_size)\n                }");
                } else if (barcodeType == BarcodeType.CODE39) {
                    generateMultipleFormatWriter = new MultiFormatWriter().encode(str, BarcodeFormat.CODE_39, 500, 250);
                    Intrinsics.checkNotNullExpressionValue(generateMultipleFormatWriter, "{\n                    Mu\u2026l_size)\n                }");
                } else {
                    generateMultipleFormatWriter = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, 500, 500);
                    Intrinsics.checkNotNullExpressionValue(generateMultipleFormatWriter, "{\n                    Mu\u2026, size)\n                }");
                }
                int i = generateMultipleFormatWriter.getWidth();
                int h = generateMultipleFormatWriter.getHeight();
                // Row-major pixel array: pixel (x, y) sits at y * width + x, so in a 300-wide
                // matrix the pixel (5, 2) is index 605.
                int[] iArr = new int[(i * h)];
                for (int i2 = 0; i2 < h; i2++) {
                    for (int i3 = 0; i3 < i; i3++) {
                        if (generateMultipleFormatWriter.get(i3, i2)) {
                            // Set bits become opaque black and clear bits opaque white, the same
                            // white value the crop step treats as blank.
                            iArr[(i2 * i) + i3] = -16777216;
                        } else {
                            iArr[(i2 * i) + i3] = -1;
                        }
                    }
                }
                bitmap = Bitmap.createBitmap(i, h, Bitmap.Config.RGB_565);
                bitmap.setPixels(iArr, 0, i, 0, 0, i, h);
                // Cropping happens inside the try, so if it throws, the uncropped bitmap built
                // above is returned rather than null.
                bitmap = Companion.trimBlankEdges(companion, bitmap);
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so callers must handle a null result.
            ErrorLogger.INSTANCE.log(e);
        }
        return bitmap;
    }

    public final Bitmap generate(String str, BarcodeType barcodeType) {
        Intrinsics.checkNotNullParameter(barcodeType, "barcodeType");
        return generate$default(this, str, barcodeType, (ErrorCorrectionLevel) null, 4, (Object) null);
    }

    /**
     * Bit 4 of the mask marks the correction argument as omitted and substitutes level M; generate
     * always passes 4.
     */
    public static Bitmap generate$default(BarcodeGenerator barcodeGenerator, String str, BarcodeType barcodeType, ErrorCorrectionLevel correctionLevel, int i, Object obj) {
        if ((i & 4) != 0) {
            correctionLevel = ErrorCorrectionLevel.M;
        }
        return barcodeGenerator.encode(str, barcodeType, correctionLevel);
    }

    public final BarcodeType getBarcodeType(String type) {
        BarcodeType barcodeType = BarcodeType.QR;
        if (type != null) {
            // The null check is needed because a switch on a null string throws. Matching is
            // case-sensitive, so "QR", unknown names and "qrcode" all give QR.
            switch (type) {
                case "code39":
                    barcodeType = BarcodeType.CODE39;
                    break;
                case "pdf417":
                    barcodeType = BarcodeType.PDF417;
                    break;
                case "qrcode":
                    break;
                case "aztec":
                    barcodeType = BarcodeType.AZTEC;
                    break;
                case "code128":
                    barcodeType = BarcodeType.CODE128;
                    break;
                default:
                    break;
            }
        }
        return barcodeType;
    }

    public final BarcodeType fromName(String type) {
        return getBarcodeType(type);
    }

    public final Bitmap generateWithCorrection(String str, BarcodeType barcodeType, ErrorCorrectionLevel correctionLevel) {
        return encode(str, barcodeType, correctionLevel);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }


        // Crops the white margin around the drawn barcode.
        private final Bitmap cropBlankEdges(Bitmap bitmap) {
            // Each of the four scans walks inward from one edge and records the first column or
            // row holding a pixel other than opaque white. Content in columns 20 to 479 and rows
            // 10 to 239 gives a 460 by 230 crop starting at (20, 10).
            Intrinsics.checkNotNull(bitmap);
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            // All four bounds start at 0, so an all-white bitmap ends as a 1 by 1 crop of its
            // top-left pixel.
            int startWidth = 0;
            for (int x = 0; x < width && startWidth == 0; x++) {
                for (int y = 0; y < height; y++) {
                    if (bitmap.getPixel(x, y) != -1) {
                        startWidth = x;
                        break;
                    }
                }
            }
            int endWidth = 0;
            for (int x = width - 1; -1 < x && endWidth == 0; x--) {
                for (int y = 0; y < height; y++) {
                    if (bitmap.getPixel(x, y) != -1) {
                        endWidth = x;
                        break;
                    }
                }
            }
            int startHeight = 0;
            for (int y = 0; y < height && startHeight == 0; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitmap.getPixel(x, y) != -1) {
                        startHeight = y;
                        break;
                    }
                }
            }
            int endHeight = 0;
            for (int y = height - 1; -1 < y && endHeight == 0; y--) {
                for (int x = 0; x < width; x++) {
                    if (bitmap.getPixel(x, y) != -1) {
                        endHeight = y;
                        break;
                    }
                }
            }
            // Width and height are end minus start plus one, so the far column and row found by
            // the scans are included.
            Bitmap createBitmap = Bitmap.createBitmap(bitmap, startWidth, startHeight, endWidth - startWidth + 1, endHeight - startHeight + 1);
            Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(\n          \u2026startHeight\n            )");
            return createBitmap;
        }

        public static final Bitmap trimBlankEdges(Companion companion, Bitmap bitmap) {
            // Static bridge that lets encode reach the private crop method through the companion
            // instance.
            return companion.cropBlankEdges(bitmap);
        }
    }
}
