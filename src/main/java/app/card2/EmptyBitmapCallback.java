/*
 * Image-load listener whose empty and loaded callbacks both do nothing, so a load reported to it
 * leaves the fill-form fragment unchanged.
 */
package app.card2;

import android.graphics.Bitmap;

import app.image.ImageLoader;

class EmptyBitmapCallback implements ImageLoader.ImageLoadListener {
    final CardDetailFillFormFragment outer;

    EmptyBitmapCallback(CardDetailFillFormFragment imageFragment) {
        this.outer = imageFragment;
    }

    @Override // app.image.ImageLoader.ImageLoadListener
    public void onEmpty() {
    }

    @Override // app.image.ImageLoader.ImageLoadListener
    public void onBitmapLoaded(Bitmap bitmap) {
    }
}
