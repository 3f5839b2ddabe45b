/*
 * Turns each accelerometer reading into a g-force magnitude and, above a threshold, updates a
 * debounced count passed to the listener; without a listener every reading is ignored.
 */
package app.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/*
 * Detects shakes from accelerometer readings and reports the running shake count.
 */
public class ShakeDetector implements SensorEventListener {
    private static final float MINIMUM_ACCELERATION = 2.7f;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;
    private static final int SHAKE_START_TIME_MS = 500;
    private ShakeListener listener;
    private long lastShakeTime;
    private int shakeCount;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener != null)
        {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // Magnitude in units of g, about 1 at rest; e.g. x=20, y=15, z=10 m/s² gives about
            // 2.75, just above the 2.7 threshold.
            float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

            if(gForce > MINIMUM_ACCELERATION)
            {
                long now = System.currentTimeMillis();

                // Readings within 500 ms of the last counted shake are ignored, so one motion is
                // not counted many times.
                if (lastShakeTime + SHAKE_START_TIME_MS > now) {
                    return;
                }

                // A gap above 3000 ms restarts the count, so this shake reports 1; lastShakeTime
                // starts at 0, so the first shake always takes this path.
                if (lastShakeTime + SHAKE_COUNT_RESET_TIME_MS < now) {
                    shakeCount = 0;
                }

                lastShakeTime = now;
                shakeCount++;


                listener.onShake(shakeCount);
            }
        }
    }

    /**

     * Interface to be implemented by objects which want to be notified when a shake event occurs

     */
    public interface ShakeListener {
        public void onShake(int count);
    }


    public void setListener(ShakeListener l) {
        listener = l;
    }
}
