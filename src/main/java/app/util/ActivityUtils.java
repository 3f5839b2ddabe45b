/*
 * Reads the class name of the activity at the top of the current task. When that name matches a
 * given activity and the saved lock flag says the app is locked, it opens the pass code screen and
 * sets the shared AppState.isLocked flag. checkAndLock is built on getTopActivityName, and
 * getCurrentActivityName is only an alias for it.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import app.account.SharedPreferenceData;
import timber.log.Timber;

public class ActivityUtils {
    public static String getTopActivityName(Context context){
        String topActivityName = "";
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most one running task; its topActivity is the activity whose class name
            // is returned.
            List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
            ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
            topActivityName = componentInfo.getClassName();
        } catch (Exception e) {Timber.e(e);}
        // Any failure, such as an empty task list, is logged, and the method then returns the
        // empty string.
        return topActivityName;
    }

    public static String getCurrentActivityName(Context context) { return getTopActivityName(context); }

    // Opens the pass code screen when the named activity is on top and the app is locked;
    // returns false in that case, otherwise the given flag.
    public static boolean checkAndLock(Context context, String activityName, SharedPreferenceData preferenceData, boolean loadData) {
        boolean loadDataFlag = loadData;

        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) context;
        // The match ignores case and is made against the fully qualified class name, so
        // activityName must include the package.
        if (getTopActivityName(activity).equalsIgnoreCase(activityName)) {

            String IS_LOCKED = preferenceData.getStringValue(activity, "KEY_IS_LOCKED");
            // When loadData is false, nothing is opened and false is returned whatever the lock
            // state.
            if(IS_LOCKED.equalsIgnoreCase("IS_LOCKED") && loadData) {
                AppUtils.openPassCodeActivity(activity, true, preferenceData);
                AppState.isLocked = Boolean.TRUE;
                loadDataFlag = false;
            }
        }

        return loadDataFlag;

    }
}
