/*
 * Checks, on a dashboard that holds one card, that each navigation control brings up the expected
 * screen, and that the scanner control starts the barcode scanner activity. The helper clicks a
 * control, records the fragment on top, waits about a second, and then pops the back stack. Each
 * check therefore starts again from the bare dashboard. The scanner check comes last because it
 * needs the main looper advanced a second and leads to an activity rather than a fragment.
 */
package com.dorbedex.dorbedex;

import static com.dorbedex.dorbedex.DashboardCardPageTest.dashboardWithCard;
import static com.dorbedex.dorbedex.DashboardCardPageTest.top;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import java.time.Duration;

import app.card2.NotificationDataFragment;
import app.card2.OrganisationSearchFragment;
import app.card2.ProfileFragment;
import app.card2.RegionSwitchFragment;
import app.card2.SettingsFragment;
import com.obmeren.view.BarCodeScannerActivity;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The dashboard's navigation buttons (job 32). */
public class DashboardNavigationTest extends BackendTest {

    /**
     * Returns the class of whatever top reports after the click, or null when nothing is on top,
     * so a control that opens nothing fails its assertEquals rather than throwing.
     */
    private static Class<? extends Fragment> opens(DashboardNativeActivity dashboard, int button) {
        dashboard.findViewById(button).performClick();
        Fragment shown = top(dashboard);
        long seen = System.currentTimeMillis() + 1000;  // the user looks at it (it loads what it shows), then goes back
        // The deadline is measured in wall-clock time, not on the paused looper's clock.
        await(() -> System.currentTimeMillis() > seen);
        // The immediate pop runs synchronously, so the dashboard is back on its own before the
        // next click.
        dashboard.getSupportFragmentManager().popBackStackImmediate();
        return shown == null ? null : shown.getClass();
    }

    /** Each navigation button opens its screen. */
    @Test
    public void eachButtonOpensItsScreen() {
        DashboardNativeActivity dashboard = dashboardWithCard("uma@example.com", "RFC-MEM");

        assertEquals(SettingsFragment.class, opens(dashboard, R.id.setting_button));
        assertEquals(ProfileFragment.class, opens(dashboard, R.id.user_photo));
        // The photo and the region-setting icon both lead to the profile screen, while the
        // profile-photo row leads to region switching; the test pins these pairings as the code
        // has them.
        assertEquals(ProfileFragment.class, opens(dashboard, R.id.iv_region_setting));
        assertEquals(RegionSwitchFragment.class, opens(dashboard, R.id.profile_photo_linear));
        assertEquals(NotificationDataFragment.class, opens(dashboard, R.id.notification_bell_icon));
        assertEquals(OrganisationSearchFragment.class, opens(dashboard, R.id.linear_add_card_top));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // the scanner is offered a second after the start
        // The click is repeated inside the wait until a started activity is recorded; peek leaves
        // the intent queued for the get that follows.
        await(() -> { dashboard.findViewById(R.id.button_scanner).performClick(); return shadowOf(dashboard).peekNextStartedActivity() != null; });
        assertEquals(BarCodeScannerActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
