/*
 * Exercises the PIN lock screen as the splash screen opens it for a locked app. The tests cover a
 * fingerprint unlock, the 30-second wait after five wrong PINs, the back button in its locked and
 * settings modes, and the forgot-PIN log-out. The locked state is made by writing KEY_IS_LOCKED
 * and PASS_CODE to shared preferences before the splash runs. PassCodeActivity is then built from
 * the intent the splash started for request 12. Keypad entry goes through type, which the splash
 * screen test reuses together with PIN_1234. Each test tears its controller down through pause,
 * stop and destroy.
 */
package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

import app.account.SharedPreferenceData;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class PassCodeActivityTest extends BackendTest {
    /** PASS_CODE as the PIN screen stores the PIN 1-2-3-4. */
    static final String PIN_1234 = "FirstSecondThirdFourth";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    /** Taps keys on the keypad; the screen checks a PIN half a second after its fourth digit. */
    static void type(Activity screen, int... keys) {
        for (int key : keys) screen.findViewById(key).performClick();
        // Idles only once, after all keys are tapped. The 600 ms outlasts the half-second check
        // delay, so a four-key call returns with that PIN already judged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The lock screen as the launcher opens it for a locked app (request 12). */
    private ActivityController<PassCodeActivity> openLocked() {
        prefs.putString(app, "KEY_IS_LOCKED", "IS_LOCKED");
        prefs.putString(app, "PASS_CODE", PIN_1234);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash must start the lock screen for a result. Asserting the request code makes a
        // route that skips the lock fail here.
        ShadowActivity.IntentForResult lock = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(12, lock.requestCode);
        return Robolectric.buildActivity(PassCodeActivity.class, lock.intent).setup();
    }

    @Test
    public void aFingerprintUnlocksTheApp() {
        // Before the screen opens, this sets detected hardware, one enrolled print and a secure
        // keyguard. Under that device state the fingerprint row is expected to be visible.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ActivityController<PassCodeActivity> controller = openLocked();
        PassCodeActivity screen = controller.get();
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.linear_finger).getVisibility());

        screen.findViewById(R.id.finger_print_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the fingerprint image does not finish the screen by itself; the shadow's success
        // callback below has to fire first.
        assertFalse(screen.isFinishing());
        fingerprints.authenticationSucceeds();
        // Two seconds of looper time let any delayed finish after the successful scan run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        controller.pause().stop().destroy();
    }

    /** From the fifth wrong PIN in a row, the keypad takes no PIN, the right one too, for 30 s. */
    @Test
    public void fiveWrongPinsInARowMakeTheNextWait30Seconds() {
        ActivityController<PassCodeActivity> controller = openLocked();
        PassCodeActivity screen = controller.get();
        // Five wrong PINs (1-2-3-5), each judged within type's 600 ms. The right PIN typed next
        // falls inside the wait and must be ignored.
        for (int i = 0; i < 5; i++) type(screen, R.id.one, R.id.two, R.id.three, R.id.five);
        type(screen, R.id.one, R.id.two, R.id.three, R.id.four);
        assertFalse(screen.isFinishing());

        // 31 seconds of looper time outlast the 30-second block, so the right PIN typed afterwards
        // is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        type(screen, R.id.one, R.id.two, R.id.three, R.id.four);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        controller.pause().stop().destroy();
    }

    @Test
    public void backLeavesALockedAppClosedButCancelsWhenSettingsAsked() {
        ActivityController<PassCodeActivity> controller = openLocked();
        // Back on the locked screen finishes it without RESULT_OK and leaves KEY_IS_LOCKED as it
        // was, so the app stays locked.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals("IS_LOCKED", prefs.getString(app, "KEY_IS_LOCKED"));
        controller.pause().stop().destroy();

        // Opened directly with FROM_SETTING_INTENT_TO_DISABLE_PIN, back instead returns a result
        // intent whose PASS_CODE_KEY is "CANCEL".
        Intent fromSettings = new Intent(app, PassCodeActivity.class).putExtra("FROM_SETTING_INTENT_TO_DISABLE_PIN", true);
        ActivityController<PassCodeActivity> settings = Robolectric.buildActivity(PassCodeActivity.class, fromSettings).setup();
        settings.get().onBackPressed();
        assertEquals("CANCEL", shadowOf(settings.get()).getResultIntent().getStringExtra("PASS_CODE_KEY"));
        settings.pause().stop().destroy();
    }

    @Test
    public void forgotPinLogsTheDeviceOutAndOpensTheWelcomeScreen() {
        signIn("noor@example.com", "Noor", "Haddad");
        // Sign-in registers one device for the account. The forgot flow must remove it on the
        // server, which is checked at the end.
        assertEquals(1, server.userState("us", "noor@example.com").getAsJsonArray("devices").size());
        ActivityController<PassCodeActivity> controller = openLocked();
        PassCodeActivity screen = controller.get();
        NotificationManager notifications = screen.getSystemService(NotificationManager.class);
        // A posted notification lets the test check that the forgot flow clears the notifications.
        notifications.notify(5, new android.app.Notification());

        screen.findViewById(R.id.forgot_pin_text).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog's positive button runs the log-out; its other button is not
        // exercised.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, shadowOf(notifications).size());
        // After the log-out, these three preference keys read back as empty strings.
        assertEquals("", prefs.getString(app, "SUCCESS_DASHBOARD"));
        assertEquals("", prefs.getString(app, "KEY_IS_LOCKED"));
        assertEquals("", prefs.getString(app, "PASS_CODE"));
        assertEquals(WelcomeAddIdCard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // The server-side device removal may complete after the screen has finished, so it is
        // awaited rather than asserted at once.
        await(() -> server.userState("us", "noor@example.com").getAsJsonArray("devices").size() == 0);
    }
}
