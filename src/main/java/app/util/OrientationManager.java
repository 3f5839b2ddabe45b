/*
 * Tracks screen rotation as 0, 90, 180 or 270 from accelerometer readings and tells registered
 * listeners when it changes. A single lazily created instance keeps listeners through weak
 * references. The accelerometer is registered when the first listener arrives and unregistered
 * whenever the list becomes empty, including when cleared references are purged during
 * notification. Only a change in the classified value triggers callbacks.
 */
package app.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dorbedex.dorbedex.Id123Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class OrientationManager {
    /**
     * Created on the first getInstance call and never reset here; the sensor manager comes from
     * the application context rather than from any caller.
     */
    private static OrientationManager om = null;
    public final String tag = this.getClass().getSimpleName();

    /**
     * Weak references let listeners be garbage collected without removing themselves; cleared
     * entries are dropped on the next notification.
     */
    private ArrayList<WeakReference<OrientationListener>> listeners = new ArrayList<WeakReference<OrientationListener>>(3);

    private int orientation = 0;
    private SensorEventListener sensorListener = null;
    private SensorManager sensorManager = null;

    private OrientationManager() {
        sensorListener = new SensorListener();
        sensorManager = (SensorManager) Id123Application.Companion.getAppContext().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Matches by identity, so an equal but distinct listener object is not found.
     */
    private WeakReference<OrientationListener> findListenerRef(OrientationListener l) {
        for (WeakReference<OrientationListener> ref : listeners) {
            if (ref.get() == l) return ref;
        }

        return null;
    }

    public static OrientationManager getInstance() {
        if (om == null)
            om = new OrientationManager();

        return om;
    }

    /**
     * Cleared references are gathered first and removed after the loop, since removing from
     * listeners while iterating it would throw ConcurrentModificationException.
     */
    private void notifyListeners() {
        ArrayList<WeakReference<OrientationListener>> trash = new ArrayList<WeakReference<OrientationListener>>();

        for (WeakReference<OrientationListener> ref : listeners) {
            if (ref.get() == null) {
                trash.add(ref);
            } else {
                ref.get().onOrientationChanged(orientation);
            }
        }

        for (WeakReference<OrientationListener> ref : trash) {
            removeListenerRef(ref);
        }
    }

    private void unregisterSensor() {
        sensorManager.unregisterListener(sensorListener);
    }

    private void registerSensor() {
        sensorManager.registerListener(
                sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_FASTEST
        );
    }

    private void removeListenerRef(WeakReference<OrientationListener> ref) {
        if (ref != null) {
            listeners.remove(ref);
        }

        // Runs even when ref is null, so removing an unknown listener still unregisters the sensor
        // if no listeners remain.
        if (listeners.size() == 0) unregisterSensor();
    }

    //--------------------------------------------------------------------------------
    // implementation for sensor event listener
    //--------------------------------------------------------------------------------
    private class SensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            int orientation = OrientationManager.this.orientation;

            // classify the rotation from gravity on the x and y axes; otherwise keep the current one
            if (x < 9 && x > -9 && y > 9) {
                // For example x=0.4, y=9.7 lands here, x=-9.6, y=1 reaches the 90 branch, x=9.6,
                // y=1 reaches 270, and a tilted x=6, y=6 matches no branch.
                orientation = 0;
            } else if (x < -9 && y < 10 && y > -10) {
                orientation = 90;
            } else if (x < 9 && x > -9 && y < -9) {
                orientation = 180;
            } else if (x > 9 && y < 10 && y > -10) {
                orientation = 270;
            }

            // Listeners are called only when the classified value differs, so a steady stream of
            // identical readings produces no callbacks.
            if (OrientationManager.this.orientation != orientation) {
                OrientationManager.this.orientation = orientation;
                notifyListeners();
            }
        }

    }

    //--------------------------------------------------------------------------------
    // interface for listeners
    //--------------------------------------------------------------------------------
    public interface OrientationListener {
        void onOrientationChanged(int orientation);
    }

    /**
     * A listener already present is not added twice; the sensor is registered when the list holds
     * exactly one entry.
     */
    public void addListener(OrientationListener l) {
        WeakReference<OrientationListener> ref = findListenerRef(l);

        if (ref == null) listeners.add(new WeakReference<OrientationListener>(l));

        if (listeners.size() == 1) registerSensor();
    }

    public void enable(OrientationListener l) {
        addListener(l);
    }

    public void disable(OrientationListener l) {
        removeListener(l);
    }

    public void removeListener(OrientationListener l) {
        WeakReference<OrientationListener> ref = findListenerRef(l);

        removeListenerRef(ref);
    }
}
