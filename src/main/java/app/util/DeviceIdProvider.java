/*
 * Builds a device identifier from the Android ANDROID_ID secure setting plus a fixed
 * colon-separated package suffix.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

public class DeviceIdProvider {

    @SuppressLint("HardwareIds")
    public String getDeviceId(final Context context) {
        // A null setting still yields a string, because concatenation writes null as text.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + ":com.example.memberapp";
    }
}
