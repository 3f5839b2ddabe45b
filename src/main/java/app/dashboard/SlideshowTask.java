/*
 * Timer task that posts one frame change to the UI thread on each run: the holder's slide image
 * gets the frame at the shared index, and the index then moves to the other of two slots.
 */
package app.dashboard;

import android.app.Activity;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

// Timer task that cycles through slideshow frames on the UI thread
class SlideshowTask extends TimerTask {
    final CardPagerAdapter2 helper;
    final CardPagerAdapter2.CardViewHolder holder;
    final AtomicInteger frameIndex;

    SlideshowTask(CardPagerAdapter2 helper, CardPagerAdapter2.CardViewHolder holder, AtomicInteger frameIndex) {
        this.helper = helper;
        this.holder = holder;
        this.frameIndex = frameIndex;
    }

    /**
     * Reading and advancing both happen on the UI thread, so each display stays paired with its
     * advance. Example: index 0 shows frame 0 and becomes 1; the next run shows frame 1 and resets
     * to 0. A null slot is still passed to setImageBitmap.
     */
    private static void showFrameAndAdvance(CardPagerAdapter2.CardViewHolder holder, AtomicInteger frameIndex) {
        holder.slideImage.setImageBitmap(holder.hologramFrames[frameIndex.get()]);
        if (frameIndex.get() == 1) {
            frameIndex.set(0);
        } else {
            frameIndex.getAndIncrement();
        }
    }

    @Override
    public void run() {
        ((Activity) helper.context).runOnUiThread(() -> showFrameAndAdvance(holder, frameIndex));
    }
}
