/*
 * Permission callback whose grant handler does nothing, for requests that need no follow-up.
 */
package com.dorbedex.dorbedex;

import app.util.PermissionGrantCallback;

public final class WelcomeAddIdCard$NoOpActionListener
implements PermissionGrantCallback {
    WelcomeAddIdCard$NoOpActionListener() {
    }

    @Override
    public void onGranted() {
    }
}
