/*
 * attach names the one activity to watch, and the caller is responsible for registering the
 * monitor with the Application. Every callback except onActivityDestroyed is empty.
 */
package app.monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Follows one activity's lifecycle and unregisters itself when that activity is destroyed. */
public final class ActivityMonitor implements Application.ActivityLifecycleCallbacks {
    private Activity activity;

    public void attach(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        // This is an identity check, so the destruction of other activities is ignored. Before
        // attach the field is null and nothing matches. After unregistering, the reference is
        // cleared.
        if (destroyed == activity) {
            destroyed.getApplication().unregisterActivityLifecycleCallbacks(this);
            activity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityResumed(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }
}
