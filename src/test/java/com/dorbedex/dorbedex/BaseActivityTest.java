/*
 * Checks the passcode lock that a screen starts when the app comes back to the foreground. With
 * KEY_IS_LOCKED stored as IS_LOCKED, a stop-restart-resume cycle starts PassCodeActivity for a
 * result. The first test shows that the first setup starts no lock screen, and that a second
 * return while one is alive starts none. The second test sets the flag only after the dashboard is
 * up, so only the later return can show the lock.
 */
package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.account.SharedPreferenceData;
import io.id123.unionid.BackendTest;

public class BaseActivityTest extends BackendTest {

    @Test
    public void returningToAScreenWhileLockedShowsThePassCodeScreenOnce() {
        // Set before setup, yet the assertNull below shows that merely opening the screen starts
        // no lock.
        new SharedPreferenceData().putString(RuntimeEnvironment.getApplication(), "KEY_IS_LOCKED", "IS_LOCKED");
        ActivityController<EmailVerifyCodeActivity> screen = Robolectric.buildActivity(EmailVerifyCodeActivity.class).setup();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());

        screen.pause().stop().restart().start().resume(); // the user comes back to the app
        ShadowActivity.IntentForResult lock = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(PassCodeActivity.class.getName(), lock.intent.getComponent().getClassName());
        assertEquals(12, lock.requestCode);

        // Built from the started intent, the lock screen exists while the screen cycles again.
        ActivityController<PassCodeActivity> passCode = Robolectric.buildActivity(PassCodeActivity.class, lock.intent).setup();
        screen.pause().stop().restart().start().resume(); // while the lock screen shows, no second one opens
        assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());
        passCode.pause().stop().destroy();
    }

    @Test
    public void returningToTheDashboardAfterTheLockWasTurnedOnShowsThePassCodeScreen() {
        signIn("ira@example.com", "Ira", "Shah");
        ActivityController<DashboardNativeActivity> dashboard = Robolectric.buildActivity(DashboardNativeActivity.class, launch()).setup();
        // Drops the starts from the dashboard's own launch, so the next started activity read
        // below can only come from the resume.
        shadowOf(dashboard.get()).clearNextStartedActivities();
        new SharedPreferenceData().putString(RuntimeEnvironment.getApplication(), "KEY_IS_LOCKED", "IS_LOCKED"); // set in settings

        dashboard.pause().stop().restart().start().resume();

        ShadowActivity.IntentForResult lock = shadowOf(dashboard.get()).getNextStartedActivityForResult();
        assertEquals(PassCodeActivity.class.getName(), lock.intent.getComponent().getClassName());
        assertEquals(12, lock.requestCode);
    }
}
