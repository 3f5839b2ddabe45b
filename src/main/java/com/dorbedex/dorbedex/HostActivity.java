package com.dorbedex.dorbedex;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen that hosts the idle timer. Every other screen switches the timer off while it is in the
 * foreground (BaseActivity.onStart/onResume).
 */
public abstract class HostActivity extends AppCompatActivity {
    public static final IdleTimer idleTimer = new IdleTimer();

    /** The confirmed dialog's message is already in AppState; the host closes. */
    static void onDialogConfirmed(HostActivity activity) {
        activity.finish();
    }

    public static final class IdleTimer {
        private boolean enabled;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
