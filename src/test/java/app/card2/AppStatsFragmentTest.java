/*
 * Checks that the stats screen counts dashboard launches and shows the app version, and that
 * shaking the device opens a PIN prompt which resets the stats only for the accepted PIN. Each
 * test signs in, opens the stats with openStats, and then shakes the device with shake. It then
 * answers the prompt through resetWith and checks the toast and the stats views.
 */
package app.card2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import app.util.AppUtils;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The app stats, and the shake that offers to reset them. */
public class AppStatsFragmentTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The stats, as the settings' stats row opens them, on a device with an accelerometer. */
    private FragmentActivity openStats() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the settings and stats are opened, so it already
        // exists when the stats screen starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        FragmentActivity host = openSettings();
        tap(host, R.id.table_app_stats);
        return host;
    }

    /** A jolt of about 3 g, as a shake gives. */
    private void shake() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The vector (25, 12, 9.8) has a magnitude of about √865 ≈ 29.4 m/s², which is roughly
        // three times 9.8, the jolt the reset prompt listens for.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{25f, 12f, 9.8f}).build());
    }

    /**
     * Uses the newest dialog, so it must be called right after a shake has shown the reset prompt.
     */
    private static void resetWith(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tv_input_text)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the click, such as the toast and the cleared views,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStatsShowTheLaunchesAndAShakeWithTheResetPinClearsThem() {
        signIn("ana@example.com", "Ana", "Lee");
        FragmentActivity host = openStats();  // the dashboard counted this launch
        TextView count = host.findViewById(R.id.tv_app_lounched_count);
        // The count is "1" because only the single launch from openStats has been counted.
        assertEquals("1", count.getText().toString());
        assertEquals(AppUtils.getAppVersionString(host, false), ((TextView) host.findViewById(R.id.tv_app_version)).getText().toString());

        shake();
        resetWith("1.1.32.120");
        assertEquals(host.getString(R.string.pin_reset_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("0", count.getText().toString());
        // Once the stats are cleared, the last-launch date shows the "--" placeholder instead of a
        // date.
        assertEquals("--", ((TextView) host.findViewById(R.id.tv_app_lounched_date)).getText().toString());
    }

    @Test
    public void aWrongResetPinClearsNothing() {
        signIn("bea@example.com", "Bea", "Lee");
        FragmentActivity host = openStats();

        shake();
        // Gives only part of the accepted PIN, so the prompt refuses it.
        resetWith("1.1.32");

        assertEquals(host.getString(R.string.invalid_pin), ShadowToast.getTextOfLatestToast());
        assertEquals("1", ((TextView) host.findViewById(R.id.tv_app_lounched_count)).getText().toString());
    }
}
