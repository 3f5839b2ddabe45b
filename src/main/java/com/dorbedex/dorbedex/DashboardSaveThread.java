/*
 * Saves the user profile from a sync result into the local database on a background thread, first
 * downloading the user's logo and compressing it to PNG bytes when the profile has a logo URL.
 */
package com.dorbedex.dorbedex;

import app.account.UserProfile;
import app.database.IdeeDatabaseHelper;
import app.idcard.SyncResult;
import app.util.AppUtils;

final class DashboardSaveThread extends Thread {
    private final SyncResult syncResult;
    private final DashboardNativeActivity activity;
    private final String key;

    DashboardSaveThread(SyncResult syncResult, DashboardNativeActivity activity, String key) {
        this.syncResult = syncResult;
        this.activity = activity;
        this.key = key;
    }

    @Override
    public void run() {
        UserProfile user = syncResult.getResponse().getUser();
        // Stays null when the profile has no logo URL, so saveUser then gets no image bytes.
        byte[] bytes = null;
        if (user.getLogoUrl() != null) {
            bytes = AppUtils.compressToPngBytes(AppUtils.downloadBitmap(user.getLogoUrl()));
        }
        // The key is handed to saveUser unchanged.
        IdeeDatabaseHelper.getInstance(activity).saveUser(user, bytes, key);
    }
}
