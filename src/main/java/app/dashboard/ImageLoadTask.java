/*
 * Repeating timer task that drives a card's barcode area. Each run checks the holder's current
 * frame slot. A loaded frame is posted for display and the shared index advances. With no frame,
 * the card's barcode image URL is loaded into the code image. With no URL either, the area
 * switches to a running clock and the short day text. The index is an AtomicInteger shared with
 * whoever created the task, and the helper supplies the activity, context and barcode visibility
 * check.
 */
package app.dashboard;

import android.graphics.Bitmap;
import android.view.View;

import app.account.Card;
import app.analytics.Analytics;
import app.image.ImageLoader;
import app.util.AppUtils;
import app.util.DateUtils;

import io.id123.unionid.R;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

// Timer task that animates the barcode frames, or else downloads the barcode image or shows the clock and date
class ImageLoadTask extends TimerTask {
    final CardPagerAdapter2 helper;
    final CardPagerAdapter2.CardViewHolder holder;
    /**
     * Shared index into holder.hologramFrames; run only ever resets it to 0 or adds one.
     */
    final AtomicInteger frameIndex;
    final ArrayList cards;
    final int position;

    ImageLoadTask(CardPagerAdapter2 helper, CardPagerAdapter2.CardViewHolder holder, AtomicInteger frameIndex, ArrayList cards, int position) {
        this.helper = helper;
        this.holder = holder;
        this.frameIndex = frameIndex;
        this.cards = cards;
        this.position = position;
    }

    private static void showCurrentFrame(CardPagerAdapter2.CardViewHolder holder, AtomicInteger frameIndex) {
        holder.qrCodeImage.setImageBitmap(holder.hologramFrames[frameIndex.get()]);
    }

    /**
     * Asks ImageLoader for a 400 by 400 load with the barcode placeholder drawable. Both callbacks
     * change the view only while the helper reports the card's barcode as not visible, and they
     * post that change to the UI thread through the activity.
     */
    private void loadImageInto(ArrayList cards, int position, CardPagerAdapter2.CardViewHolder holder) {
        ImageLoader.getInstance().loadImage(((Card) cards.get(position)).getBarcodeImageUrl(), holder.qrCodeImage, 400, 400, R.drawable.ph_barcode_and_qrcode, new ImageLoader.ImageLoadListener() {
            private void bindHolderUi(CardPagerAdapter2.CardViewHolder holder) {
                helper.showBarcodePlaceholder(holder, false);
            }

            private void setHolderBitmap(CardPagerAdapter2.CardViewHolder holder, Bitmap bitmap) {
                holder.qrCodeImage.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadFailed() {
                if (!helper.isBarcodeVisible((Card) cards.get(position))) {
                    helper.activity.runOnUiThread(() -> bindHolderUi(holder));
                }
            }

            @Override
            public void onLoadComplete(final Bitmap bitmap) {
                if (!helper.isBarcodeVisible((Card) cards.get(position))) {
                    helper.activity.runOnUiThread(() -> setHolderBitmap(holder, bitmap));
                }
            }
        });
    }

    private void showLoadingState(CardPagerAdapter2.CardViewHolder holder) {
        holder.qrCodeImage.setVisibility(View.GONE);
        holder.thumbnailImage.setVisibility(View.GONE);
        holder.progressView.setVisibility(View.GONE);
        holder.errorView.setVisibility(View.GONE);
        holder.retryView.setVisibility(View.GONE);
        holder.clockView.setVisibility(View.VISIBLE);
        holder.dayText.setVisibility(View.VISIBLE);
        new DateUtils().startClock(helper.context, holder.clockView);
        holder.dayText.setText(new DateUtils().todayShort());
    }

    @Override
    public void run() {
        // Read once, so the null check, the posted display and the advance below all start from
        // the same slot.
        final int currentFrame = frameIndex.get();
        if (holder.hologramFrames[currentFrame] != null) {    //If animation frame available then set the animation in barcode image
            // The posted call uses the index read at this point, not when the UI thread runs it.
            helper.activity.runOnUiThread(() -> showCurrentFrame(holder, new AtomicInteger(currentFrame)));
            // Alternates between two slots: 0 becomes 1, and 1 becomes 0. The frame array needs at
            // least two entries once the index reaches 1.
            if (frameIndex.get() == 1) {
                frameIndex.set(0);
            } else {
                frameIndex.getAndIncrement();
            }
        } else if (!AppUtils.isNullOrEmpty(((Card) cards.get(position)).getBarcodeImageUrl())) {  //If Barcode image url exist then download the barcode
            Analytics.logEvent(Analytics.barcodeGeneratorFailedEvent, null, null);
            // Posted to the thumbnail view's queue, so the load call itself is made on the UI
            // thread.
            holder.thumbnailImage.post(() -> loadImageInto(cards, position, holder));

        } else {    //If barcode image url not exist then show clock and date
            helper.activity.runOnUiThread(() -> showLoadingState(holder));
        }

    }
}
