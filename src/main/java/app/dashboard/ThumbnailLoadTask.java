/*
 * Builds a card's barcode thumbnail on AsyncTask's worker thread and shows it on the UI thread.
 * doInBackground generates the bitmap from the helper's barcode id and the card's type name, then
 * stores it as PNG bytes under cacheKey. onPostExecute shows the stored copy or the fresh bitmap,
 * falls back to downloading the card's barcode image URL, or hides the barcode views when neither
 * exists. The footer image is then set after any of these outcomes, unless an exception came
 * first.
 */
package app.dashboard;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import app.account.Card;
import app.analytics.Analytics;
import app.barcode.BarcodeGenerator;
import app.database.IdeeDatabaseHelper;
import app.image.ImageLoader;
import app.util.ErrorLogger;
import app.util.AppUtils;

import java.util.ArrayList;

// Async task that generates a barcode thumbnail bitmap from its ID and type
class ThumbnailLoadTask extends AsyncTask<String, Bitmap, Bitmap> {
    final CardPagerAdapter2 helper;
    final int position;
    final ArrayList cards;
    final String cacheKey;
    final CardPagerAdapter2.CardViewHolder holder;

    ThumbnailLoadTask(CardPagerAdapter2 helper, int position, ArrayList cards, String cacheKey, CardPagerAdapter2.CardViewHolder holder) {
        this.helper = helper;
        this.position = position;
        this.cards = cards;
        this.cacheKey = cacheKey;
        this.holder = holder;
    }

    /**
     * Loads the card's barcode URL into the thumbnail view at the view's current height and width.
     * Success shows the thumbnail scaled FIT_XY and then stores the downloaded bitmap under
     * cacheKey.
     */
    private void loadThumbnailInto(ArrayList cards, int position, CardPagerAdapter2.CardViewHolder holder, String cacheKey) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        String url = ((Card) cards.get(position)).getBarcodeImageUrl();
        ImageView thumbnailImage = holder.thumbnailImage;
        imageLoader.loadImage(url, thumbnailImage, thumbnailImage.getHeight(), holder.thumbnailImage.getWidth(), 0, new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadFailed() {
                // Failure hides the progress view and shows the error and retry views. Nothing
                // changes while the barcode is visible.
                if (!helper.isBarcodeVisible((Card) cards.get(position))) {
                    holder.qrCodeImage.setVisibility(View.GONE);
                    holder.thumbnailImage.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                    holder.errorView.setVisibility(View.VISIBLE);
                    holder.retryView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadComplete(final Bitmap bitmap) {
                if (!helper.isBarcodeVisible((Card) cards.get(position))) {
                    holder.qrCodeImage.setVisibility(View.GONE);
                    holder.thumbnailImage.setVisibility(View.VISIBLE);
                    holder.progressView.setVisibility(View.GONE);
                    holder.errorView.setVisibility(View.GONE);
                    holder.retryView.setVisibility(View.GONE);
                    holder.thumbnailImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Saving is posted to the UI thread through the activity. Any exception from
                    // compression or storage is caught and ignored, so a failed save leaves the
                    // shown thumbnail in place.
                    helper.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                IdeeDatabaseHelper databaseHelper = helper.dataStore;
                                databaseHelper.saveBarcodeImage(cacheKey, ((Card) cards.get(position)).getBarcodeImageUrl(), AppUtils.compressToPngBytes(bitmap));
                            } catch (Exception unused) {
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected Bitmap doInBackground(String... strArr) {
        // A null result means generation failed; saving is then skipped, and onPostExecute takes
        // the URL or hide path.
        Bitmap generate = new BarcodeGenerator().generate(helper.getBarcodeId(position, cards), new BarcodeGenerator().fromName(((Card) cards.get(position)).getBarcodeType()));
        if (generate != null) {
            // Stored with the card's image URL beside the PNG bytes, so onPostExecute can read the
            // same entry back by cacheKey.
            helper.dataStore.saveBarcodeImage(cacheKey, ((Card) cards.get(position)).getBarcodeImageUrl(), AppUtils.compressToPngBytes(generate));
        }
        return generate;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        try {
            super.onPostExecute(bitmap);
            if (bitmap != null) {   //Check if barcode bitmap generated

                holder.qrCodeImage.setVisibility(View.GONE);
                holder.thumbnailImage.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.GONE);
                if (AppUtils.decodeBitmapBytes(helper.dataStore.getBarcodeImage(cacheKey)) != null) {    //If barcode bitmap is already saved in db then set barcode as image source
                    holder.thumbnailImage.setImageBitmap(AppUtils.decodeBitmapBytes(helper.dataStore.getBarcodeImage(cacheKey)));
                } else {
                    // Reached when decoding the stored entry for cacheKey yields null.
                    holder.thumbnailImage.setImageBitmap(bitmap);
                }
            } else if (!AppUtils.isNullOrEmpty(((Card) cards.get(position)).getBarcodeImageUrl())) {  //If Barcode image url exist then download the barcode

                // The failure event is logged only on this URL fallback path, not when the card
                // has no URL.
                Analytics.logEvent(Analytics.barcodeGeneratorFailedEvent, null, null);
                holder.qrCodeImage.setVisibility(View.GONE);
                holder.thumbnailImage.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.GONE);
                // Posted, so the download starts from the thumbnail view's queue after these
                // visibility changes.
                holder.thumbnailImage.post(() -> loadThumbnailInto(cards, position, holder, cacheKey));
            } else {
                holder.qrCodeImage.setVisibility(View.GONE);
                holder.thumbnailImage.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.GONE);
            }
            // Runs after every outcome above; an exception anywhere in this block skips it and
            // goes to ErrorLogger instead.
            helper.showFooterImage(holder, (Card) cards.get(position), position);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }
}
