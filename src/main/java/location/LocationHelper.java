/*
 * Reads a cached position once, at construction, and never asks for a new fix. The getters return
 * null when no position was found.
 */
package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The device's last known position, from the GPS or the network provider, read once. */
public final class LocationHelper {
    private Location location;

    @SuppressLint("MissingPermission")
    public LocationHelper(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With no location service, the helper stays empty and hasLocation returns false.
        if (manager == null) return;
        try {
            // GPS is tried first. The network provider is read only if GPS was disabled or had no
            // cached fix.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (location == null && manager.isProviderEnabled(provider)) {
                    location = manager.getLastKnownLocation(provider);
                }
            }
        } catch (SecurityException e) {
            // Without location permission, the helper reports no position instead of throwing.
            location = null;
        }
    }

    public boolean hasLocation() {
        return location != null;
    }

    public Double getLatitude() {
        return location != null ? location.getLatitude() : null;
    }

    public Double getLongitude() {
        return location != null ? location.getLongitude() : null;
    }
}
