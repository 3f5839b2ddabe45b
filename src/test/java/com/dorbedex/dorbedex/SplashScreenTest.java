/*
 * Checks where the splash screen routes on launch for four stored states: nothing stored, a
 * returning user with names, a locked app, and a returning user without names. The state is seeded
 * through SharedPreferenceData before the activity is built. awaitRoute advances the main looper
 * in 200 ms steps while waiting for the splash to start its next activity, then returns that
 * intent. The locked case drives the PIN screen with PassCodeActivityTest's helpers and feeds its
 * result back to the splash by hand.
 */
package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;

import api.regions.Region;
import app.account.SharedPreferenceData;
import app.database.IdeeDatabaseHelper;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class SplashScreenTest extends BackendTest {
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    private Intent launchAndWait() {
        return awaitRoute(Robolectric.buildActivity(SplashScreen.class).setup().get());
    }

    private static Intent awaitRoute(SplashScreen splash) {
        await(() -> {
            // The route is started from delayed main-thread work, so each check advances the clock
            // 200 ms; without this, that work would not run while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        // Getting the intent removes it from the queue, so a later awaitRoute call sees only
        // starts made afterwards.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensTheWelcomeScreen() {
        Intent next = launchAndWait();
        assertEquals(WelcomeAddIdCard.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void returningUserFetchesAndStoresTheRegionsThenOpensTheDashboard() {
        // A non-empty SUCCESS_DASHBOARD, together with an email and both names, is the stored
        // state of a returning user.
        prefs.putString(RuntimeEnvironment.getApplication(), "SUCCESS_DASHBOARD", "1");
        prefs.putString(RuntimeEnvironment.getApplication(), "EMAIL_ID", "lee@example.com");
        prefs.putString(RuntimeEnvironment.getApplication(), "USER_FIRST_NAME", "Lee");
        prefs.putString(RuntimeEnvironment.getApplication(), "USER_LAST_NAME", "Park");

        Intent next = launchAndWait();

        // The regions the splash fetched from the test backend end up in the local database; two
        // are expected.
        ArrayList<Region> regions = IdeeDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getRegions();
        assertEquals(2, regions.size());
        assertEquals(DashboardNativeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aLockedAppAsksForThePinFirstThenRoutesOn() {
        signIn("ana@example.com", "Ana", "Diaz");
        prefs.putString(RuntimeEnvironment.getApplication(), "KEY_IS_LOCKED", "IS_LOCKED");
        prefs.putString(RuntimeEnvironment.getApplication(), "PASS_CODE", PassCodeActivityTest.PIN_1234);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowActivity.IntentForResult lock = shadowOf(splash).getNextStartedActivityForResult();
        // Request 12, the same code that PassCodeActivityTest.openLocked expects.
        assertEquals(12, lock.requestCode);
        // The same start also sits in the plain started queue, so it is taken out here before the
        // null check below.
        assertEquals(PassCodeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // While the PIN is pending, the splash starts nothing, even after four seconds of looper
        // time.
        assertNull(shadowOf(splash).getNextStartedActivity());

        ActivityController<PassCodeActivity> controller = Robolectric.buildActivity(PassCodeActivity.class, lock.intent).setup();
        PassCodeActivity passCode = controller.get();
        PassCodeActivityTest.type(passCode, R.id.one, R.id.two, R.id.three, R.id.five);
        // A wrong PIN shows this snackbar and keeps the screen open.
        assertEquals(passCode.getString(R.string.please_enter_correct_passcode), snackbar(passCode));
        assertFalse(passCode.isFinishing());
        PassCodeActivityTest.type(passCode, R.id.one, R.id.two, R.id.three, R.id.four);
        assertTrue(passCode.isFinishing());
        // Robolectric does not deliver results between activities, so the PIN screen's result code
        // and intent are passed to the splash directly.
        shadowOf(splash).receiveResult(lock.intent, shadowOf(passCode).getResultCode(), shadowOf(passCode).getResultIntent());
        controller.pause().stop().destroy();

        // Only after receiving the result does the splash route on, here to the dashboard.
        assertEquals(DashboardNativeActivity.class.getName(), awaitRoute(splash).getComponent().getClassName());
    }

    @Test
    public void aReturningUserWithoutNamesReachesTheDashboardAsNotRegistered() {
        prefs.putString(RuntimeEnvironment.getApplication(), "SUCCESS_DASHBOARD", "1");
        prefs.putString(RuntimeEnvironment.getApplication(), "EMAIL_ID", "lee@example.com");

        Intent next = launchAndWait();

        assertEquals(DashboardNativeActivity.class.getName(), next.getComponent().getClassName());
        // Without names, the dashboard intent carries IS_NOT_REGISTERED and the preference is set
        // to true, while IS_PIN_NOT_SET stays false.
        assertTrue(next.hasExtra("IS_NOT_REGISTERED"));
        assertTrue(prefs.getBoolean(RuntimeEnvironment.getApplication(), "IS_NOT_REGISTERED"));
        assertFalse(prefs.getBoolean(RuntimeEnvironment.getApplication(), "IS_PIN_NOT_SET"));
    }
}
