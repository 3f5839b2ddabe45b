/*
 * Receives image-load results for MediaImageAdapter and keeps a reference to it. Success and
 * failure take no action.
 */
package app.dashboard;

import android.graphics.Bitmap;

import app.image.ImageLoader;

class ImageLoadCallback implements ImageLoader.ImageLoadListener {

    final MediaImageAdapter adapter;

    ImageLoadCallback(MediaImageAdapter adapter) {

        this.adapter = adapter;

    }

    @Override
    public void onSuccess(Bitmap bitmap) {

    }

    @Override
    public void onFailure() {

    }

}
