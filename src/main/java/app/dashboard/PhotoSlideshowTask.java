package app.dashboard;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

// Timer task that cycles the barcode image through the loaded frames
class PhotoSlideshowTask extends TimerTask {
    final CardPagerAdapter2 helper;
    final CardPagerAdapter2.CardViewHolder holder;
    final AtomicInteger frameIndex;

    PhotoSlideshowTask(CardPagerAdapter2 helper, CardPagerAdapter2.CardViewHolder holder, AtomicInteger frameIndex) {
        this.helper = helper;
        this.holder = holder;
        this.frameIndex = frameIndex;
    }

    private static void showFrame(CardPagerAdapter2.CardViewHolder holder, AtomicInteger frameIndex) {
        holder.qrCodeImage.setImageBitmap(holder.hologramFrames[frameIndex.get()]);
    }

    @Override
    public void run() {
        // The index toggles 0, 1, 0, so the frames array needs at least two slots. While the
        // current frame is null, the tick does nothing and the index stays where it is.
        if (holder.hologramFrames[frameIndex.get()] != null) {    //If animation frame available then set the animation in barcode image
            // The posted call reads a copy of the index taken now, on the UI thread.
            final AtomicInteger shownIndex = new AtomicInteger(frameIndex.get());
            helper.activity.runOnUiThread(() -> showFrame(holder, shownIndex));
            if (frameIndex.get() == 1) {
                frameIndex.set(0);
            } else {
                frameIndex.getAndIncrement();
            }
        }
    }
}
