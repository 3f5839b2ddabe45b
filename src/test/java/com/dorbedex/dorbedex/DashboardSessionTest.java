package com.dorbedex.dorbedex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.account.SharedPreferenceData;
import app.database.IdeeDatabaseHelper;
import app.util.DateUtils;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** What the dashboard keeps up to date for the session: SSO card tokens and the push token (jobs 24, 25). */
public class DashboardSessionTest extends BackendTest {
    private final SharedPreferenceData prefs = new SharedPreferenceData();
    private final IdeeDatabaseHelper db = IdeeDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

    /** 2 s after the dashboard loads, due SSO tokens are refreshed (refresh-tokens); one the backend calls INVALID is dropped. */
    @Test
    public void dueSsoTokensAreRefreshedAndInvalidOnesDropped() {
        signIn("mia@northfield.example", "Mia", "Noor");
        String due = "2020-01-01T00:00:00+0000";  // as an SSO activation stored them, long ago
        db.saveSsoDetail("NFU", server.ssoToken("us", "NFU", "mia@northfield.example"), "", "mia@northfield.example", "OK", due);
        db.saveSsoDetail("LBG", server.ssoToken("us", "LBG", "someone@lumen-group.example"), "", "someone@lumen-group.example", "OK", due);

        launchDashboard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        await(() -> db.getSsoToken("LBG") == null);
        String next = db.getSsoValue(db.getSsoToken("NFU"), "token_time_stamp");
        assertTrue(next, new DateUtils().isAfter(next, new DateUtils().nowIso()));
    }

    /** With a card and no push token yet, the dashboard asks once to allow notifications; Yes makes the sync register
     *  this device's push token (register-user-device), and the sync after that stores the token the backend holds. */
    @Test
    public void allowingNotificationsRegistersThePushToken() {
        signIn("ona@example.com", "Ona", "Pike");
        addCard("ona@example.com", "RFC-MEM");
        DashboardNativeActivity dashboard = launchDashboard();
        await(() -> prompt() != null);

        prompt().findViewById(R.id.yes_button).performClick();

        assertTrue(prefs.getBoolean(dashboard, "NOTIFICATION_POPUP"));
        assertNull(prompt());
        await(() -> !pushToken().isEmpty());
        DashboardNativeActivity next = launchDashboard();
        await(() -> pushToken().equals(prefs.getString(next, "DEVICE_NOTIFICATION_TOKEN")));
    }

    /** The push token the backend holds for ona's one device. */
    private static String pushToken() {
        return server.userState("us", "ona@example.com").getAsJsonArray("devices").get(0).getAsJsonObject().get("device-notification-token").getAsString();
    }

    /** The push prompt on screen, or null. */
    private static Dialog prompt() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.yes_button) != null) return d;
        return null;
    }
}
