/*
 * Image-load listener for the card photo loaded by loadCapturedImage; it keeps the fragment but
 * does nothing on either the start or the loaded event.
 */
package app.card2;

import android.graphics.Bitmap;

import app.image.ImageLoader;

class ProfilePhotoLoadCallback implements ImageLoader.ImageLoadListener {
    final CreateCardUploadPhotoFragment fragment;

    ProfilePhotoLoadCallback(CreateCardUploadPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
    }
}
