/*
 * Image-load listener that passes each loaded bitmap, with the owning fill-form fragment's
 * context, to AppUtils to save as a JPEG; an empty result does nothing.
 */
package app.card2;

import android.graphics.Bitmap;

import app.util.AppUtils;

import app.image.ImageLoader;

class LogoBitmapCallback implements ImageLoader.ImageLoadListener {
    final CardDetailFillFormFragment outer;

    LogoBitmapCallback(CardDetailFillFormFragment imageFragment) {
        this.outer = imageFragment;
    }

    @Override // app.image.ImageLoader.ImageLoadListener
    public void onEmpty() {
    }

    @Override // app.image.ImageLoader.ImageLoadListener
    public void onBitmapLoaded(Bitmap bitmap) {
        AppUtils.saveBitmapAsJpeg(this.outer.context, bitmap);
    }
}
