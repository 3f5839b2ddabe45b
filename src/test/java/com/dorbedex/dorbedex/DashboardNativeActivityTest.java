package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.account.DeviceInfo;
import app.account.SharedPreferenceData;
import app.database.IdeeDatabaseHelper;
import app.util.DateUtils;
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

    /** On open the dashboard syncs (sync-user-data) and stores the profile, this device and the cards, and shows them. */
    @Test
    public void openingTheDashboardSyncsAndStoresProfileDevicesAndCards() {
        signIn("ana.lee@northfield.example", "Ana", "Lee");
        addCard("ana.lee@northfield.example", "RFC-MEM");

        DashboardNativeActivity dashboard = launchDashboard();
        await(() -> cardsShown(dashboard) == 1);

        assertEquals("Membership Card", db.getCardsFromJson("us").get(0).getCardName());
        DeviceInfo device = db.getDevicesByRegion("us").get(0);
        assertEquals(new DeviceIdProvider().getDeviceId(dashboard), device.getDeviceId());
        assertEquals("Ana Lee", prefs.getString(dashboard, "USER_FULL_NAME"));
        assertEquals("Ana Lee", ((TextView) dashboard.findViewById(R.id.user_name)).getText().toString());
    }

    /** A returning user's stored cards, with their fields, and name show at once, before the backend has answered the sync. */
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
            assertEquals("Kim", ((TextView) DashboardCardPageTest.page(dashboard).findViewById(R.id.value_first)).getText().toString());
        }
    }

    /** Pull-to-refresh syncs again and shows what changed on the backend. */
    @Test
    public void pullToRefreshSyncsAgain() {
        signIn("cara@example.com", "Cara", "Diaz");
        addCard("cara@example.com", "RFC-MEM");
        DashboardNativeActivity dashboard = launchDashboard();
        await(() -> cardsShown(dashboard) == 1);

        addCard("cara@example.com", "HSD-PARENT");
        pull(dashboard);

        await(() -> cardsShown(dashboard) == 2);
        assertEquals(2, db.getCardsFromJson("us").size());
    }

    /** A device list without this device (signed out from elsewhere) logs the user out to the welcome screen. */
    @Test
    public void aDeviceListWithoutThisDeviceLogsOut() {
        signIn("dan@example.com", "Dan", "Ford");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");

        DashboardNativeActivity dashboard = launchDashboard();
        await(dashboard::isFinishing);

        assertEquals("", prefs.getString(dashboard, "SUCCESS_DASHBOARD"));
        assertEquals(WelcomeAddIdCard.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    /** An update the response announces is offered once a day; its OK opens the store page. */
    @Test
    public void anAnnouncedUpdateIsOfferedAndOpensTheStore() {
        server.setAppVersions("", "99.0");
        signIn("eva@example.com", "Eva", "Gray");
        DashboardNativeActivity dashboard = launchDashboard();
        await(() -> latestAlert() != null);

        AlertDialog dialog = latestAlert();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("99.0"));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.example.app", shadowOf(dashboard).getNextStartedActivity().getDataString());
        assertEquals(new DateUtils().today(), prefs.getValue(dashboard, "LAST_LAUNCH_DATE"));
        server.setAppVersions("", "");
    }

    /** A forced update blocks the dashboard with a dialog that can't be dismissed; its OK opens the store page. */
    @Test
    public void aForcedUpdateBlocksWithTheStoreButton() {
        server.setAppVersions("99.0", "99.0");
        signIn("fay@example.com", "Fay", "Hart");
        DashboardNativeActivity dashboard = launchDashboard();
        await(() -> latestAlert() != null);

        AlertDialog dialog = latestAlert();
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertEquals("market://details?id=com.example.app", shadowOf(dashboard).getNextStartedActivity().getDataString());
        server.setAppVersions("", "");
    }

    /** When the response asks for a rating and the user has had the app a week, the rating prompt shows 30 s later. */
    @Test
    public void theRatingPromptShowsWhenTheResponseAsks() {
        server.setRatingsEvery(1);
        signIn("gus@example.com", "Gus", "Hale");
        addCard("gus@example.com", "RFC-MEM");
        prefs.putString(RuntimeEnvironment.getApplication(), "LAST_LAUNCH", "2020-01-01");
        prefs.putBoolean(RuntimeEnvironment.getApplication(), "NOTIFICATION_POPUP", true);  // the push prompt was answered before
        DashboardNativeActivity dashboard = launchDashboard();
        await(() -> cardsShown(dashboard) == 1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.image_view_good_feedback) != null));
        server.setRatingsEvery(10);
    }

    /** Pulls the card list down, as the user does: the refresh layout calls the dashboard's listener. */
    private static void pull(DashboardNativeActivity dashboard) {
        SwipeRefreshLayout layout = dashboard.findViewById(R.id.swipe_refresh_layout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    /** The newest alert dialog on screen (loading dialogs aside), or null. */
    static AlertDialog latestAlert() {
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        return null;
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
