/*
 * Timer task that posts an update of the holder's time and date text views to the UI thread
 * through the helper's context.
 */
package app.dashboard;

import android.app.Activity;

import app.util.DateUtils;

import java.util.TimerTask;

// Periodically refreshes the time and date text views
class NameLabelRefreshTask extends TimerTask {
    final CardPagerAdapter2 helper;
    final CardPagerAdapter2.CardViewHolder holder;

    NameLabelRefreshTask(CardPagerAdapter2 helper, CardPagerAdapter2.CardViewHolder holder) {
        this.helper = helper;
        this.holder = holder;
    }

    private static void setNameLabels(CardPagerAdapter2.CardViewHolder holder) {
        holder.timeText.setText(new DateUtils().currentTime());
        holder.dateText.setText(new DateUtils().todayShort());
    }

    /**
     * The helper's context must be an Activity; any other Context makes the cast throw
     * ClassCastException when run is called.
     */
    @Override
    public void run() {
        ((Activity) helper.context).runOnUiThread(() -> setNameLabels(holder));
    }
}
