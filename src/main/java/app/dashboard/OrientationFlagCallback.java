/*
 * Copies a boolean result into an ExtendedCardAdapter's orientationHandled flag, which decides
 * whether that adapter still reacts to orientation events.
 */
package app.dashboard;

import app.idcard.BooleanCallback;

class OrientationFlagCallback implements BooleanCallback {
    final ExtendedCardAdapter adapter;

    OrientationFlagCallback(ExtendedCardAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onResult(boolean orientationHandled) {
        adapter.orientationHandled = orientationHandled;
    }
}
