/*
 * Exercises the settings hub, opened from the dashboard, against the backend: refresh and log-out,
 * log-out with accounts in two regions, the PIN switch through PassCodeActivity, the notification,
 * cache and theme rows, and the rows that open web pages. Each test signs in, opens settings, taps
 * rows by id and confirms dialogs, then checks stored preferences, database rows, the backend's
 * user state and the activities started. pinScreen takes the PIN screen the settings started and
 * hands its result back to the host. The @After hook resets the night mode, because
 * AppCompatDelegate keeps it for the whole process and the theme test changes it.
 */
package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorbedex.dorbedex.PassCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import api.regions.Region;
import app.account.SharedPreferenceData;
import app.account.UserProfile;
import app.database.IdeeDatabaseHelper;
import app.util.AppUtils;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The settings hub. */
public class SettingsFragmentTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferenceData prefs = new SharedPreferenceData();
    /**
     * Set by settings() and read by pinScreen, so settings() must run before any pinScreen call.
     */
    private FragmentActivity host;

    /** The settings, opened from the dashboard's settings button. */
    private FragmentActivity settings() {
        host = openSettings();
        return host;
    }

    private static Fragment shown(FragmentActivity host) {
        // Idling first commits pending fragment transactions, so the lookup returns the screen
        // just opened and not the one before it.
        shadowOf(Looper.getMainLooper()).idle();
        return host.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    /** The PIN screen that the settings opened for this request, with the keys typed until it answers. */
    private void pinScreen(int requestCode, int... keys) {
        // Peeking checks the request code without taking the intent, which started() then consumes
        // to build the PassCodeActivity.
        assertEquals(requestCode, shadowOf(host).peekNextStartedActivityForResult().requestCode);
        PassCodeActivity pin = started(host, PassCodeActivity.class);
        for (int key : keys) {  // the screen closes at the last key, not before
            assertFalse(pin.isFinishing());
            pin.findViewById(key).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));  // a PIN is checked 0.5 s after its fourth digit
        }
        // After the last key the screen must be finishing; returnResult delivers its result so the
        // settings update the switch and stored PIN.
        assertTrue(pin.isFinishing());
        returnResult(host, pin);
    }

    @After
    public void followTheSystemTheme() {
        // Without this reset the dark mode set by the theme test would carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void refreshSyncsTheProfileAndDevicesThenLogOutEndsTheSession() {
        signIn("ana@example.com", "Ana", "Lee");
        FragmentActivity host = settings();

        host.findViewById(R.id.table_refresh).performClick();
        await(() -> host.getString(R.string.card_data_refresh_completed).equals(snackbar(host)));
        // The refresh is complete only once the snackbar shows and the device list has been synced
        // into the database.
        await(() -> IdeeDatabaseHelper.getInstance(app).getDevicesByRegion("us").size() == 1);
        assertEquals("Ana Lee", prefs.getString(app, "USER_FULL_NAME"));

        host.findViewById(R.id.table_logout).performClick();
        confirmDialog();
        // Log-out empties SUCCESS_DASHBOARD, removes the device on the backend and opens the
        // welcome screen.
        await(() -> prefs.getString(app, "SUCCESS_DASHBOARD").isEmpty());
        assertEquals(0, server.userState("us", "ana@example.com").getAsJsonArray("devices").size());
        assertEquals(WelcomeAddIdCard.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withAccountsInTwoRegionsLogOutLeavesOnlyTheActiveRegion() {
        signIn("bea@example.com", "Bea", "Lee");
        JsonObject eu = register("eu", "bea@example.com", "Bea", "Lee");  // a region log-in leaves its tokens and user row
        prefs.putStringForRegion(app, "USER_TOKEN", eu.get("user-token").getAsString(), "eu");
        prefs.putStringForRegion(app, "DEVICE_TOKEN", eu.get("device-token").getAsString(), "eu");
        JsonObject euSync = post(server.regionApiBase("eu") + "v02/sync-user-data", eu);
        IdeeDatabaseHelper.getInstance(app).saveUser(new Gson().fromJson(euSync.get("user"), UserProfile.class), null, "eu");
        FragmentActivity host = settings();
        await(() -> IdeeDatabaseHelper.getInstance(app).countRows("iDeeDashboardUserInfo") == 2);  // the dashboard's sync: us

        host.findViewById(R.id.table_logout).performClick();
        // The confirmation names the active region, United States, as the one being logged out of.
        assertTrue(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith(host.getString(R.string.region_logout_firest_part, "United States")));
        confirmDialog();

        await(() -> "eu".equals(prefs.getString(app, "DEFAULT_REGION")));
        assertEquals(eu.get("user-token").getAsString(), prefs.getString(app, "USER_TOKEN"));
        // SUCCESS_DASHBOARD is kept, so the user stays signed in, now on eu, with one user row
        // left and a device only in eu.
        assertEquals("SUCCESS_DASHBOARD", prefs.getString(app, "SUCCESS_DASHBOARD"));
        assertEquals(1, IdeeDatabaseHelper.getInstance(app).countRows("iDeeDashboardUserInfo"));
        assertEquals(0, server.userState("us", "bea@example.com").getAsJsonArray("devices").size());
        assertEquals(1, server.userState("eu", "bea@example.com").getAsJsonArray("devices").size());
    }

    @Test
    public void thePinIsTurnedOnChangedAndTurnedOffThroughThePinScreen() {
        signIn("cal@example.com", "Cal", "Lee");
        FragmentActivity host = settings();
        host.findViewById(R.id.table_layout_pin_code).performClick();
        SwitchCompat pin = host.findViewById(R.id.switch_compat);

        // The switch is marked pressed before the click, as a finger tap would leave it.
        pin.setPressed(true);
        pin.performClick();
        // Turning the PIN on asks for 1234 and its confirmation; the mismatching 1235 is refused,
        // and the screen closes only when 1234 is entered a second time, at the twelfth key.
        pinScreen(17, R.id.one, R.id.two, R.id.three, R.id.four, R.id.one, R.id.two, R.id.three, R.id.five,  // a mismatch is refused
                R.id.one, R.id.two, R.id.three, R.id.four);
        assertEquals("IS_LOCKED", prefs.getString(app, "KEY_IS_LOCKED"));
        assertEquals("FirstSecondThirdFourth", prefs.getString(app, "PASS_CODE"));
        assertTrue(pin.isChecked());
        assertEquals(View.VISIBLE, host.findViewById(R.id.table_layout_change_pass).getVisibility());

        host.findViewById(R.id.table_layout_change_pass).performClick();
        // Changing the PIN takes the new one, 5678, twice, under the same request code as turning
        // it on.
        pinScreen(17, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.five, R.id.six, R.id.seven, R.id.eight);
        assertEquals("IS_LOCKED", prefs.getString(app, "KEY_IS_LOCKED"));
        assertEquals("FiveSixSevenEight", prefs.getString(app, "PASS_CODE"));

        pin.setPressed(true);
        pin.performClick();
        // Turning off asks once for the current PIN under request code 15, then clears the stored
        // code and hides the change row.
        pinScreen(15, R.id.five, R.id.six, R.id.seven, R.id.eight);
        assertEquals("IS_NOT_LOCKED", prefs.getString(app, "KEY_IS_LOCKED"));
        assertEquals("", prefs.getString(app, "PASS_CODE"));
        assertFalse(pin.isChecked());
        assertEquals(View.GONE, host.findViewById(R.id.table_layout_change_pass).getVisibility());
    }

    @Test
    public void notificationsCacheAndThemeRows() {
        signIn("dan@example.com", "Dan", "Lee");
        FragmentActivity host = settings();

        host.findViewById(R.id.table_layout_notification).performClick();
        host.findViewById(R.id.switch_enable_text).performClick();
        confirmDialog();
        // The notification switch asks for confirmation and then opens the system's notification
        // settings for the app.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());

        host.findViewById(R.id.table_clear_cache).performClick();
        confirmDialog();
        // The cache is cleared after confirming; the toast shows only once the main looper has run
        // for a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(host.getString(R.string.cleared_cache_successfully_message), ShadowToast.getTextOfLatestToast());

        host.findViewById(R.id.table_layout_app_theme).performClick();
        SwitchCompat system = host.findViewById(R.id.switch_system_setting), dark = host.findViewById(R.id.switch_dark_mode);
        assertTrue(system.isChecked());
        assertFalse(prefs.getBoolean(app, "DARK_MODE"));  // the system's light theme is stored as such
        assertFalse(dark.isEnabled());
        // Leaving the system setting enables the dark switch, and turning that on both stores
        // DARK_MODE and sets the night mode to yes.
        system.performClick();
        assertTrue(dark.isEnabled());
        dark.performClick();
        assertTrue(prefs.getBoolean(app, "DARK_MODE"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void theInfoRowsOpenTheirPages() {
        signIn("eve@example.com", "Eve", "Lee");
        FragmentActivity host = settings();
        // The web base and user token build the expected address of each page opened below.
        String web = server.regionWebBase("us"), userToken = prefs.getString(app, "USER_TOKEN");

        host.findViewById(R.id.table_delete_account).performClick();
        WebView page = shown(host).getView().findViewById(R.id.web_view_iDee_info);
        // The deletion page carries the user and device tokens; browsing it with the page's answer
        // sets a deletion request on the backend.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(web + "/user/account/delete/request?ut=" + userToken + "&dt="));
        browse(shadowOf(page).getLastLoadedUrl(), "confirm=yes");  // the page's button
        assertFalse(server.userState("us", "eve@example.com").getAsJsonObject("user").get("deletion-requested").getAsString().isEmpty());
        // Popping back returns to the settings list so the next row can be found by id.
        host.getSupportFragmentManager().popBackStackImmediate();

        host.findViewById(R.id.table_feedback).performClick();
        String feedback = shadowOf((WebView) shown(host).getView().findViewById(R.id.web_view_iDee_info)).getLastLoadedUrl();
        assertTrue(feedback.contains("/app/feedback?"));
        browse(feedback, "message=Works+well");
        // The feedback sent through the page is stored on the backend as a one-item array.
        assertEquals("[\"Works well\"]", server.userState("us", "eve@example.com").getAsJsonObject("user").get("feedback").toString());
        host.getSupportFragmentManager().popBackStackImmediate();

        host.findViewById(R.id.table_add_request_institute).performClick();
        // Picking the third item of the request dialog opens its page inside the app.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        assertTrue(shadowOf((WebView) shown(host).getView().findViewById(R.id.web_view_iDee_info)).getLastLoadedUrl().contains("/ai?3&"));
        host.getSupportFragmentManager().popBackStackImmediate();

        host.findViewById(R.id.table_claim_institute).performClick();
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("/ci?&app=unionid123&ui="));
        // Claiming an institute opens the external browser, and browsing its address returns HTTP
        // status 200.
        assertEquals(200, browse(browser.getDataString(), null));

        host.findViewById(R.id.table_about_id123).performClick();
        assertTrue(shown(host) instanceof AboutFragment);
    }
}
