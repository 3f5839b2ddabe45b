/*
 * Holds static, mutable flags for the whole process and fixed arrays of runtime permissions to
 * request. The boolean flags start false, live only as long as the process, and are read and
 * written without synchronisation.
 */
package app.util;

import android.Manifest;

/**
 * Process-wide flags set by screens, and the permission groups the app asks for.
 */
public final class AppState {
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    public static final String[] MEDIA_IMAGE_PERMISSIONS = {Manifest.permission.READ_MEDIA_IMAGES};
    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public static boolean lockPending;
    public static boolean isLocked;
    public static boolean notificationFlag;
    public static boolean refreshPending;
    public static boolean pendingPushNotification;
    public static boolean isDeviceSupported;

    private AppState() {
    }
}
