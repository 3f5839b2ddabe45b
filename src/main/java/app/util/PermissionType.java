/*
 * Holds the permission arrays for taking or picking a photo, each taken from AppState; the other
 * names alias those same array objects.
 */
package app.util;

/** The permission groups requested for taking or picking a photo. */
public final class PermissionType {
    public static final String[] CAMERA = AppState.CAMERA_PERMISSIONS;
    public static final String[] MEDIA_IMAGES = AppState.MEDIA_IMAGE_PERMISSIONS;
    public static final String[] READ_MEDIA_IMAGES = MEDIA_IMAGES;
    public static final String[] STORAGE = AppState.STORAGE_PERMISSIONS;
    public static final String[] READ_WRITE_STORAGE = STORAGE;
    /**
     * GALLERY is the storage array, so picking from the gallery asks for storage permissions.
     */
    public static final String[] GALLERY = STORAGE;

    private PermissionType() {
    }
}
