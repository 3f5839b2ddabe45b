package util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** Flips a bitmap left to right, as a front camera's preview shows it. */
public final class BitmapMirror {
    public Bitmap mirror(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1f, 1f);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
