package com.dorbedex.dorbedex;

import static com.dorbedex.dorbedex.DashboardNativeActivityTest.click;
import static com.dorbedex.dorbedex.DashboardNativeActivityTest.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.account.SharedPreferenceData;
import app.database.IdeeDatabaseHelper;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The dashboard's handling of the region registrations (v02/region-registrations) and of a migrated account (job 26). */
public class DashboardRegionsTest extends BackendTest {
    private final SharedPreferenceData prefs = new SharedPreferenceData();
    private final IdeeDatabaseHelper db = IdeeDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

    /** The user leaves the app: the screen goes to the background. */
    private static void leave(DashboardNativeActivity dashboard) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(dashboard);
    }

    /** The user's dashboard once the registrations report the account moved to eu: "view the cards there?" */
    private DashboardNativeActivity moved(String email) {
        signIn(email, "Lia", "Moss");
        addCard(email, "RFC-MEM");
        DashboardNativeActivity dashboard = launchDashboard();
        await(() -> db.countCards("us") == 1);
        server.migrateUser(email, "us", "eu");

        leave(dashboard);
        DashboardNativeActivity next = launchDashboard();
        await(() -> latestAlert() != null && server.quiet(500));
        return next;
    }

    /** An account moved to another region is followed there: its cards are synced, the default region switches and update-migration-info tells the new region. */
    @Test
    public void aMigratedAccountIsFollowedToItsNewRegion() {
        String email = "lia@example.com";
        DashboardNativeActivity next = moved(email);
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        await(() -> db.getUserRegions().contains("eu"));
        leave(next);
        DashboardNativeActivity third = launchDashboard();  // now they are here: "switch to them?"
        await(() -> latestAlert() != null);
        assertEquals(third.getString(R.string.check_migrated_card_msg, "Europe"), ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);

        await(() -> server.userState("us", email).getAsJsonObject("user").getAsJsonObject("migration-info").getAsJsonArray("migrated-regions").isEmpty());
        assertEquals("eu", prefs.getString(third, "DEFAULT_REGION"));
        assertTrue(prefs.getList("USER_REGION_LIST").contains("eu"));
    }

    /** When the sync of the new region fails (out of reach), the dashboard keeps the cards of the user's region, and the region. */
    @Test
    public void aFailedSyncOfTheNewRegionKeepsTheCardsAndTheRegion() {
        DashboardNativeActivity next = moved("kai@example.com");
        ViewPager pager = next.findViewById(R.id.view_pager);
        Object shown = pager.getAdapter();
        int port = server.port();
        server.stop();
        try {
            click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
            await(() -> pager.getAdapter() != shown);
            assertEquals(2, pager.getAdapter().getCount());  // the card and the add-card page
            assertEquals("us", prefs.getString(next, "DEFAULT_REGION"));
        } finally {
            server = backend.BackendServer.start(port);
        }
    }
}
