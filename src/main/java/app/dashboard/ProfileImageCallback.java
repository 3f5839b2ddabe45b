/*
 * Image load listener whose failure path retries the holder's profile image from the URL that the
 * helper's data store returns for imageKey, with the gray profile placeholder.
 */
package app.dashboard;

import android.graphics.Bitmap;

import app.image.ImageLoader;

import io.id123.unionid.R;

// Falls back to loading the profile image from the stored URL when the first load fails
class ProfileImageCallback implements ImageLoader.ImageLoadListener {
    final CardPagerAdapter2 helper;
    final String imageKey;
    final CardPagerAdapter2.CardViewHolder holder;

    ProfileImageCallback(CardPagerAdapter2 helper, String imageKey, CardPagerAdapter2.CardViewHolder holder) {
        this.helper = helper;
        this.imageKey = imageKey;
        this.holder = holder;
    }

    @Override
    public void onLoadFailed() {
        // The retry passes no listener, so a second failure ends here; any exception from the
        // lookup or the load call is caught and ignored.
        try {
            ImageLoader.getInstance().loadImage(helper.dataStore.getCardImageUrl(this.imageKey), holder.profileImage, holder.profileImage.getHeight(), holder.profileImage.getWidth(), R.drawable.place_holder_profile_icon_gray_white_background);
        } catch (Exception unused) {
        }
    }

    @Override
    public void onLoadComplete(Bitmap bitmap) {
    }
}
