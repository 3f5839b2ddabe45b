/*
 * Image-load listener that ignores both callbacks. Its only work is a non-null check on the loaded
 * bitmap, which fails on null.
 */
package app.card2;

import android.graphics.Bitmap;

import app.image.ImageLoader;

import kotlin.jvm.internal.Intrinsics;

public final class EmptyBitmapListener implements ImageLoader.ImageLoadListener {

    EmptyBitmapListener() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");

    }
}
