package util;

import app.util.AppState;

/** Process-wide flags and the permission groups the welcome and scanner screens ask for. */
public final class AppGlobals {
    public static final String[] storagePermissions = AppState.STORAGE_PERMISSIONS;
    public static final String[] cameraPermissions = AppState.CAMERA_PERMISSIONS;
    public static final String[] locationPermissions = AppState.LOCATION;
    /** The permissions the barcode scanner requests. */
    public static final String[] permissionRequestor = AppState.CAMERA_PERMISSIONS;
    /** Set once a root check found the device rooted. */
    public static boolean rooted;
    public static boolean cameraPermissionPending;

    private AppGlobals() {
    }
}
