/*
 * Tests the slide-to-unlock home screen from its launcher entry. Sliding the MotionLayout to its
 * end hides the locked view and starts a countdown from 10 on the main looper. The screen relocks
 * when the countdown runs out or the slider is moved back. open finds the launcher activity by
 * class name, checks its label, builds it visible and keeps the views the tests read in fields.
 * slideTo drives the transition by drawing frames until it settles in the target state.
 */
package com.sollavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

@RunWith(RobolectricTestRunner.class)
public class SollaviaHomeActivityTest {
    /**
     * Set by open, which every test calls first; these fields are null before that.
     */
    private SollaviaHomeActivity home;
    private MotionLayout slider;
    private View locked;
    private TextView countdown;

    /** Opens the screen from its own launcher entry, under its own label. */
    private void open() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Picks the launcher entry whose activity is the home screen; get throws if no such
        // launcher activity is listed.
        ActivityInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).stream().map(r -> r.activityInfo)
                .filter(a -> a.name.equals(SollaviaHomeActivity.class.getName())).findFirst().get();
        assertEquals(app.getString(R.string.sollavia_home), entry.loadLabel(app.getPackageManager()).toString());
        // The screen is started with the launcher intent aimed at that entry and made visible.
        home = Robolectric.buildActivity(SollaviaHomeActivity.class, launcher.setClassName(app, entry.name)).setup().visible().get();
        slider = home.findViewById(R.id.motion_layout);
        locked = home.findViewById(R.id.locked_view);
        countdown = home.findViewById(R.id.countdown_text);
    }

    /** Lets the slide run to its end: the motion runs on the real clock, frame by frame as the screen draws. */
    private void slideTo(boolean unlocked) {
        if (unlocked) slider.transitionToEnd(); else slider.transitionToStart();
        int target = unlocked ? R.id.unlocked : R.id.locked;
        BackendTest.await(() -> {
            // Each draw to a bare Canvas renders a frame; the wait ends only when progress is
            // exactly 1 or 0 and the state id matches the target.
            slider.draw(new Canvas());
            return slider.getProgress() == (unlocked ? 1f : 0f) && slider.getCurrentState() == target;
        });
        // Runs any work posted when the transition finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void slidingUnlocksForTenSecondsThenRelocksAndHelpOpensTheHelpScreen() {
        open();
        assertEquals(View.VISIBLE, locked.getVisibility());

        slideTo(true);
        assertEquals(View.GONE, locked.getVisibility());
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("10", countdown.getText().toString());

        // Five seconds of looper time take the countdown from 10 to 5; five more relock the screen
        // and hide the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("5", countdown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, locked.getVisibility());
        assertEquals(View.GONE, countdown.getVisibility());

        home.findViewById(R.id.help_link).performClick();
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(SollaviaHelpActivity.class.getName(), help.getComponent().getClassName());
        SollaviaHelpActivity helpScreen = Robolectric.buildActivity(SollaviaHelpActivity.class, help).setup().get();
        helpScreen.findViewById(R.id.back_button).performClick();
        assertTrue(helpScreen.isFinishing());
    }

    @Test
    public void slidingBackBeforeTheCountdownEndsRelocksAtOnceAndBackCloses() {
        open();
        slideTo(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        slideTo(false);
        assertEquals(View.VISIBLE, locked.getVisibility());
        assertEquals(View.GONE, countdown.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The countdown is reset to 0 by the early relock, even though it is hidden.
        assertEquals("0", countdown.getText().toString());

        // Back on the home screen finishes it.
        home.findViewById(R.id.back_button).performClick();
        assertTrue(home.isFinishing());
    }
}
