/*
 * Timer task that fills the holder's frame array through the helper, then schedules a
 * frame-display task on the helper's barcode timer.
 */
package app.dashboard;

import app.barcode.BarcodeType;

import java.util.TimerTask;

// Loads rendered barcode bitmaps on a background thread, then starts the slideshow
class FrameLoadTask extends TimerTask {
    final CardPagerAdapter2 helper;
    final CardPagerAdapter2.CardViewHolder holder;
    final String barcodeId;
    final BarcodeType barcodeType;
    final TimerTask timerTask;

    FrameLoadTask(CardPagerAdapter2 helper, CardPagerAdapter2.CardViewHolder holder, String barcodeId, BarcodeType barcodeType, TimerTask timerTask) {
        this.helper = helper;
        this.holder = holder;
        this.barcodeId = barcodeId;
        this.barcodeType = barcodeType;
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        // Frames are stored before scheduling, so the frame task's first run comes after the new
        // array is in place; it starts at once and repeats every 500 ms.
        holder.hologramFrames = helper.loadBarcodeBitmaps(barcodeId, barcodeType);
        helper.barcodeTimer.scheduleAtFixedRate(timerTask, 0, 500);
    }
}
