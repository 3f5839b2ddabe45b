package analytics;

import android.app.Activity;

import app.account.SharedPreferenceData;
import app.analytics.Analytics;
import app.util.AppUtils;

/**
 * Points analytics at the screen that opens next; for a signed-in user it also sets the user
 * properties (region and app version).
 */
public final class AnalyticsSetup {
    public static final SetupHelper setupHelper = new SetupHelper();

    private AnalyticsSetup() {
    }

    public static void setup(Activity activity, SharedPreferenceData prefs) {
        Analytics.INSTANCE.init(activity);
        Analytics.setUserProperties(new String[]{"region", "app_version"},
                new String[]{prefs.getString(activity, "DEFAULT_REGION"), AppUtils.getAppVersionString(activity, false)});
    }

    public static void setUp(Activity activity, SharedPreferenceData prefs) { setup(activity, prefs); }

    public static void initialize(Activity activity, SharedPreferenceData prefs) { setup(activity, prefs); }

    /** For a user who has not signed in: analytics only, no user properties. */
    public static final class SetupHelper {
        private SetupHelper() {
        }

        public void attach(Activity activity) {
            Analytics.INSTANCE.init(activity);
        }
    }
}
