package com.dorbedex.dorbedex;

import app.util.PermissionGrantCallback;

// Callback that does nothing once the camera permission is granted.
public final class EmptyPermissionCallback implements PermissionGrantCallback {
    /**
     * Package-private, so only this package can create one.
     */
    EmptyPermissionCallback() {
    }

    @Override
    public void onPermissionGranted() {
    }
}
