package app.util;

/** Values shared by the QR invite scanner. */
public final class Constants {
    public static final String[] cameraPermissions = AppState.CAMERA_PERMISSIONS;
    public static Boolean restartRequired = Boolean.FALSE;

    private Constants() {
    }
}
