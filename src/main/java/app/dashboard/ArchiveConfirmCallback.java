/*
 * Handles the answer to the archive confirmation dialog opened by a long press in
 * NotificationListAdapter, working directly on that adapter's package-visible state. Either answer
 * clears the adapter's archiving flag and refreshes the list, so the red highlight disappears.
 * Only a positive answer also sends an archive action for the notification at the remembered
 * position, stamped with the current time.
 */
package app.dashboard;

import app.model.Organization;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.UpdateDialogCallback;

import io.id123.unionid.R;

import app.util.ErrorLogger;

class ArchiveConfirmCallback implements UpdateDialogCallback {
    final NotificationListAdapter adapter;
    /**
     * Index captured at the long press and used as is, so it must still point at the same
     * notification when the user confirms.
     */
    final int position;

    ArchiveConfirmCallback(NotificationListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onMessage(CharSequence msg) {
    }

    @Override
    public void onResult(int req, String id, String newVal, Organization org) {
    }

    @Override
    public void onPositive() {
        try {
            adapter.archiving = false;
            adapter.notifyDataSetChanged();
            adapter.sendNotificationAction(
                    AppUtils.getAppVersionString(adapter.context, false),
                    adapter.context.getResources().getString(R.string.app_type),
                    adapter.notifications.get(position).getId(),
                    adapter.prefs.getValue(adapter.context, "USER_TOKEN"),
                    adapter.prefs.getValue(adapter.context, "DEVICE_TOKEN"),
                    "archive",
                    new DateUtils().nowIso()
            );
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onNegative() {
        adapter.archiving = false;
        adapter.notifyDataSetChanged();
    }
}
