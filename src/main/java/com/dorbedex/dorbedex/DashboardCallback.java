package com.dorbedex.dorbedex;

import app.region.RegionErrorListener;

/**
 * Region login opened from the dashboard's e-mail picker: after a successful login the dashboard
 * data is loaded again.
 */
final class DashboardCallback implements RegionErrorListener {
    private final DashboardNativeActivity activity;

    DashboardCallback(DashboardNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRetry() {
        activity.loadDashboardData(false);
    }

    @Override
    public void onDismiss() {
    }
}
