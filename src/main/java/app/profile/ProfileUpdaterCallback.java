/*
 * Permission callback given to PermissionRequester; its grant handler does nothing, so the update
 * is not resent.
 */
package app.profile;

import app.util.PermissionGrantCallback;

public final class ProfileUpdaterCallback implements PermissionGrantCallback {
    ProfileUpdaterCallback() {
    }

    @Override
    public void onPermissionGranted() {
    }
}
