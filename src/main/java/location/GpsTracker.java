package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import app.util.ErrorLogger;

/**
 * The device's position for "use my location": the newest fix that the enabled providers hold. Without one, whenLocated
 * asks them for a new fix and runs the caller's action once it comes (the providers then hold it).
 */
public final class GpsTracker implements LocationListener {
    private final LocationManager manager;
    private Location location;
    private Runnable onLocated;

    @SuppressLint("MissingPermission")
    public GpsTracker(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        } catch (SecurityException e) {
            ErrorLogger.log(e);
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public Double getLatitude() {
        return location.getLatitude();
    }

    public Double getLongitude() {
        return location.getLongitude();
    }

    /** Asks the enabled providers for a fix; the action runs on the main thread when the first one arrives. */
    @SuppressLint("MissingPermission")
    public void whenLocated(Runnable action) {
        onLocated = action;
        try {
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            ErrorLogger.log(e);
        }
    }

    /** Stops a wait that whenLocated began; its action will not run. */
    public void stop() {
        manager.removeUpdates(this);
        onLocated = null;
    }

    @Override
    public void onLocationChanged(Location fix) {
        manager.removeUpdates(this);
        location = fix;
        Runnable action = onLocated;
        onLocated = null;
        if (action != null) {
            action.run();
        }
    }
}
