package app.util;

/**
 * Told by PermissionRequester, through onGranted, that the permissions are granted. Implementers
 * override the one name they use; the others hand on to it.
 */
public interface PermissionGrantCallback {
    default void onGranted() { onPermissionGranted(); }

    default void onPermissionGranted() { onNoOp(); }

    default void onNoOp() { }
}
