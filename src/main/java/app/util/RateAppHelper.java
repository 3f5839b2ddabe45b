/*
 * Decides when the app-rating prompt may appear and schedules it. Eligibility is a stored COUNTER
 * value of at least five, read through SharedPreferenceData. The interval checks compare two
 * yyyy-MM-dd dates and pass once the second is at least 120, or 7, whole days after the first.
 * scheduleRatePrompt waits 30 seconds, then opens the dialog through MessageDialog only if the
 * context is an Activity that is not finishing. clearLaunchPrefs removes the counter, launch
 * timestamps and prompt flags. The one-line methods near the top forward to these.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import app.account.SharedPreferenceData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.util.ErrorLogger;

public class RateAppHelper {

    /**
     * A null context is skipped, and a non-Activity context throws ClassCastException. The
     * isFinishing check keeps a dialog from opening on an activity that is closing.
     */
    private static void showRatingIfActive(Context context) {
        if (context != null) {
            if (!((Activity) context).isFinishing())
                new MessageDialog().showRatingDialog(context);
        }
    }

    public boolean isLaunchCountReached(Context context, SharedPreferenceData prefData) {
        Integer visitCounter = prefData.getInteger(context, "COUNTER");

        //Visit counter
        if (visitCounter >= 5) {
            return true;
        }
        return false;
    }

    public boolean isEligible(Context context, SharedPreferenceData prefData) { return isLaunchCountReached(context, prefData); }

    public boolean isFirstIntervalOver(String dateStr, String dateStr2) { return hasElapsed120Days(dateStr, dateStr2); }

    public boolean isRemindIntervalOver(String dateStr, String dateStr2) { return hasElapsed7Days(dateStr, dateStr2); }

    public void showRateDialog(Context context, boolean isRateAppMessageCanceled) { scheduleRatePrompt(context, isRateAppMessageCanceled); }

    /**
     * Both dates are read as local midnight. A parse failure is logged and gives false.
     */
    public boolean hasElapsed120Days(String dateStr, String dateStr2) {
        boolean elapsed = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date date1 = sdf.parse(dateStr);
            Date date2 = sdf.parse(dateStr2);

            // The difference is negative when the second date is earlier, so reversed arguments
            // give false.
            long diff = date2.getTime() - date1.getTime();

            System.out.println("Days: " + TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));

            // convert truncates toward zero. A span that crosses a daylight-saving change can fall
            // an hour short of whole days, and it then counts one day less: 120 days minus an hour
            // counts as 119.
            long daysDiff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            if (daysDiff >= 120) {
                elapsed = true;
            }

        } catch(ParseException ex) {
            ErrorLogger.logException(ex);
        }

        return elapsed;
    }

    /**
     * Uses the same steps as hasElapsed120Days with a threshold of 7 whole days.
     */
    public boolean hasElapsed7Days(String dateStr, String dateStr2) {
        boolean elapsed = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date date1 = sdf.parse(dateStr);
            Date date2 = sdf.parse(dateStr2);

            long diff = date2.getTime() - date1.getTime();

            System.out.println("Days: " + TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));

            long daysDiff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

            if (daysDiff >= 7) {
                elapsed = true;
            }

        } catch(ParseException ex) {
            ErrorLogger.logException(ex);
        }

        return elapsed;
    }

    public void clearLaunchPrefs(Context context, SharedPreferenceData pref) {
        pref.remove(context, "COUNTER");
        pref.remove(context, "LAST_LAUNCH");
        pref.remove(context, "LAST_LAUNCH_RESPONDS");
        pref.remove(context, "IS_RATE_APP_POPUP_CANCELED");
        pref.remove(context, "VERSION_UPDATE_VALUE");
        pref.remove(context, "LAST_LAUNCH_DATE_TIMESTAMP");
        pref.remove(context, "LAST_POPUP_DISPLAY_TIMESTAMP");
    }

    /**
     * Schedules the "rate this app" message to be shown after 30 seconds, unless it was canceled.
     */
    public void scheduleRatePrompt(final Context context, boolean isRateAppMessageCanceled) {
        if (!isRateAppMessageCanceled) {
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(() -> showRatingIfActive(context), 30 * 1000);
        }
    }

}
