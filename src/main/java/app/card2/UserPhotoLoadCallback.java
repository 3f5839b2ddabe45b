/*
 * Image-load listener for the stored profile photo loaded by loadProfileImage; when a bitmap
 * arrives it saves it as a JPEG using the fragment's context field.
 */
package app.card2;

import android.graphics.Bitmap;

import app.image.ImageLoader;
import app.util.AppUtils;

class UserPhotoLoadCallback implements ImageLoader.ImageLoadListener {
    final CreateCardUploadPhotoFragment fragment;

    UserPhotoLoadCallback(CreateCardUploadPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        AppUtils.saveBitmapAsJpeg(fragment.context, bitmap);
    }
}
