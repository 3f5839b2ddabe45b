package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.account.DeviceInfo;
import app.account.SharedPreferenceData;
import app.database.IdeeDatabaseHelper;
import app.util.DeviceIdProvider;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class DashboardNativeActivityTest extends BackendTest {
    private final SharedPreferenceData prefs = new SharedPreferenceData();
    private final IdeeDatabaseHelper db = IdeeDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

    /** The card pages of the pager; the page after the last card is the trailing add-card page. */
    private static int cardsShown(DashboardNativeActivity dashboard) {
        ViewPager pager = dashboard.findViewById(R.id.view_pager);
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount() - 1;
    }

    /** Job 21: on open the dashboard syncs (sync-user-data) and stores the profile, this device and the cards, and shows them. */
    @Test
    public void openingTheDashboardSyncsAndStoresProfileDevicesAndCards() {
        signIn("ana.lee@northfield.example", "Ana", "Lee");
        addCard("ana.lee@northfield.example", "RFC-MEM");

        DashboardNativeActivity dashboard = launchDashboard();
        await(() -> cardsShown(dashboard) == 1);

        assertEquals("Membership Card", db.getCardsFromJson("us").get(0).getCardName());
        DeviceInfo device = db.getDevicesByRegion("us").get(0);
        assertEquals(new DeviceIdProvider().getDeviceId(dashboard).split(":")[0], device.getDeviceId());
        assertEquals("Ana Lee", prefs.getString(dashboard, "USER_FULL_NAME"));
        assertEquals("Ana Lee", ((TextView) dashboard.findViewById(R.id.user_name)).getText().toString());
    }

    /** Job 20: a returning user's stored cards and name show at once, before the backend has answered the sync. */
    @Test
    public void returningUserSeesTheStoredCardsAtOnce() {
        signIn("ben.kim@northfield.example", "Ben", "Kim");
        addCard("ben.kim@northfield.example", "RFC-MEM");
        DashboardNativeActivity first = launchDashboard();
        await(() -> cardsShown(first) == 1);

        Intent next = launch();
        synchronized (server) {  // the backend answers no call until this block ends
            DashboardNativeActivity dashboard = Robolectric.buildActivity(DashboardNativeActivity.class, next).setup().get();
            assertEquals(1, cardsShown(dashboard));
            assertEquals("Ben Kim", ((TextView) dashboard.findViewById(R.id.user_name)).getText().toString());
        }
    }
}
