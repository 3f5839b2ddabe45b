/*
 * Launches the splash activity under Robolectric and prints the visible text of each screen it
 * reaches. It then follows up to three activity starts: each round advances the main looper, reads
 * the intent the current activity started and builds that activity. It stops when nothing was
 * started or the same class relaunches itself.
 */
package io.id123.unionid;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbedex.dorbedex.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.time.Duration;

/** The start command: the launcher activity against the stand-in backend; prints the screen it reaches. */
public class StartApp extends BackendTest {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        print(activity);
        for (int i = 0; i < 3; i++) {
            // Runs the tasks posted within the next four seconds of the looper's simulated clock,
            // so delayed starts such as a splash timer fire.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            // An intent for the current activity's own class also ends the walk, so a screen that
            // restarts itself cannot loop.
            if (next == null || next.getComponent().getClassName().equals(activity.getClass().getName())) break;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                // The started intent is passed along, so the new activity receives the extras its
                // predecessor sent.
                activity = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            print(activity);
        }
    }

    private static void print(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        System.out.println("Screen: " + activity.getClass().getName() + text);
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden view is skipped together with all its children, so only text actually shown
        // gets printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
