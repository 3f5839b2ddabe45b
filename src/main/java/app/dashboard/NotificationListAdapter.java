/*
 * Backs a ListView of push notifications, showing a title, a short date, a message and a read dot
 * per row, and turns taps and long presses into read, open and archive actions. A tap cancels the
 * matching system notification. Offline, it then marks the notification read locally and opens it;
 * online and unread, it tells the NotificationListener and reports a read action to the server. A
 * long press highlights the row and opens a confirmation dialog. That dialog's
 * ArchiveConfirmCallback reads archiving, notifications, prefs and context from this adapter and
 * calls sendNotificationAction.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.DateUtils;

import app.card2.NotificationDetailFragment;

import app.database.IdeeDatabaseHelper;

import app.model.user.AuthView;

import io.id123.unionid.R;

import app.account.SharedPreferenceData;

import app.opengraph.OpenGraphResult;

import notification.PushNotification;

import rb.NotificationListener;

import rb.UpdateNotificationRepository;

import app.util.ErrorLogger;

import java.util.ArrayList;

public class NotificationListAdapter extends BaseAdapter {
    final Context context;
    /**
     * The list passed in is stored directly, so changes made by its owner appear after
     * notifyDataSetChanged.
     */
    final ArrayList<PushNotification> notifications;
    private final UpdateNotificationRepository apiClient;
    private final LayoutInflater inflater;
    private final AuthView user;
    final SharedPreferenceData prefs;
    private final NotificationListener listener;
    /**
     * Row picked by the last long press; it is painted red only while archiving is true.
     */
    private int selectedPosition;
    /**
     * Package-visible so ArchiveConfirmCallback can clear it when the dialog closes.
     */
    boolean archiving = false;
    private IdeeDatabaseHelper session;
    private OpenGraphResult busyHelper = new OpenGraphResult();

    public NotificationListAdapter(Context context, ArrayList<PushNotification> rows, AuthView user, NotificationListener listener) {
        this.context = context;
        this.notifications = rows;
        this.user = user;
        this.listener = listener;
        this.prefs = new SharedPreferenceData();
        this.session = IdeeDatabaseHelper.getInstance(context);
        this.apiClient = new UpdateNotificationRepository();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Every server update goes through here with a fixed app id and the region saved in
     * preferences. accepted names the action, such as read or archive, and readAt carries its
     * timestamp.
     */
    final void sendNotificationAction(String appVer, String appType, String id, String userToken, String deviceToken, String accepted, String readAt) {
        apiClient.updateNotification("YOUR_APP_ID", appVer, appType, id, userToken, deviceToken, accepted, readAt, user, prefs.getValue(context, "DEFAULT_REGION"));
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int i) {
        return notifications.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return i;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final NotificationViewHolder holder;

        // A null convertView means no recycled row is available, so one is inflated and its views
        // are cached in a tag; recycled rows reuse that tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_notification_data, parent, false);

            holder = new NotificationViewHolder();
            holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.linear_noti_item_parent);
            holder.titleView = (TextView) convertView.findViewById(R.id.institute_name);
            holder.dateView = (TextView) convertView.findViewById(R.id.date_of_notification);
            holder.messageView = (TextView) convertView.findViewById(R.id.notification_message);
            holder.dotView = (ImageView) convertView.findViewById(R.id.dot_image);

            convertView.setTag(holder);
        } else {
            holder = (NotificationViewHolder) convertView.getTag();
        }

        holder.titleView.setText(notifications.get(position).getTitle());
        // A sent time that cannot be formatted leaves the date blank, so a recycled row does not
        // keep an old date.
        try {
            String date = new DateUtils().toShortDate(notifications.get(position).getSentAt());
            holder.dateView.setText(date);
        } catch (Exception e) {
            holder.dateView.setText("");
            ErrorLogger.log(e);
        }
        holder.messageView.setText(notifications.get(position).getMessage());
        // read is a string flag, and only true in any letter case counts as read; null or any
        // other text shows the unread theme dot.
        if (Boolean.parseBoolean(notifications.get(position).getRead())) {
            holder.dotView.setImageResource(R.drawable.ic_dot_for_notification_white);
        } else {
            holder.dotView.setImageResource(R.drawable.ic_dot_theme);
        }
        // Listeners are set on every bind so that a recycled row acts on its current position.
        holder.parentLayout.setOnClickListener(v -> onItemClick(position, v));
        holder.parentLayout.setOnLongClickListener(view -> onItemLongClick(position, view));

        // Both colours are set on every bind, so a recycled row never keeps the highlight.
        if (archiving && position == selectedPosition) {
            holder.parentLayout.setBackgroundColor(context.getResources().getColor(R.color.red_light));
        } else {
            holder.parentLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        return convertView;
    }

    /**
     * Example: the id ab12cd345 reduces to 12345 and then to 1234, which is cancelled in the
     * NotificationManager. An id with fewer than four digits makes substring throw before anything
     * else runs.
     */
    private void onItemClick(int position, View view) {
        // The system notification id is taken from the first four digits of the notification id
        int replaceAbleValue = Integer.parseInt(notifications
                .get(position)
                .getId()
                .replaceAll("[^\\d]", "")
                .substring(0, 4));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(replaceAbleValue);
        }
        // Offline, the read state is saved only in the local database and the notification opens
        // at once. It opens in the browser when it has a redirect URL and the view_in_browser
        // option, and in NotificationDetailFragment otherwise.
        if (!AppUtils.isNetworkConnected(context)) {
            session.markNotificationRead(notifications.get(position), "true");
            if (!AppUtils.isNullOrEmpty(notifications.get(position).getRedirectUrl()) && notifications.get(position).getViewUrlOption().equalsIgnoreCase("view_in_browser")) {
                AppUtils.openUrlInBrowser(context, notifications.get(position).getRedirectUrl());
            } else {
                AppUtils.openNotificationFragment(context, new NotificationDetailFragment(), new Bundle(), notifications.get(position), "Notification");
            }
            return;
        }
        // Online and unread, the listener is told and a read action is sent, but nothing opens on
        // this tap. Once the notification is read, a later tap opens it the same way as offline.
        if (!Boolean.parseBoolean(notifications.get(position).getRead())) {
            listener.onNotificationsLoaded(notifications.get(position));
            sendNotificationAction(
                    AppUtils.getAppVersionString(context, false),
                    context.getResources().getString(R.string.app_type),
                    notifications.get(position).getId(),
                    prefs.getValue(context, "USER_TOKEN"),
                    prefs.getValue(context, "DEVICE_TOKEN"),
                    "read",
                    new DateUtils().nowIso()
            );
        } else {
            if (!AppUtils.isNullOrEmpty(notifications.get(position).getRedirectUrl()) && notifications.get(position).getViewUrlOption().equalsIgnoreCase("view_in_browser")) {
                AppUtils.openUrlInBrowser(context, notifications.get(position).getRedirectUrl());
            } else {
                AppUtils.openNotificationFragment(context, new NotificationDetailFragment(), new Bundle(), notifications.get(position), "Notification");
            }
        }
    }

    /**
     * Returns true to consume the long press so the click listener does not also run. The list
     * refresh paints the chosen row red before the dialog appears.
     */
    private boolean onItemLongClick(final int position, View view) {
        archiving = true;
        selectedPosition = position;
        notifyDataSetChanged();
        new MessageDialog(context,
                context.getResources().getString(R.string.confirmed_required_revoke),
                context.getResources().getString(R.string.are_you_sure_you_want_to_archive_this_notification),
                context.getResources().getString(R.string.yes_continue),
                context.getResources().getString(android.R.string.cancel),
                new ArchiveConfirmCallback(this, selectedPosition));

        return true;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    private class NotificationViewHolder {
        LinearLayout parentLayout;
        TextView titleView, dateView, messageView;
        ImageView dotView;
    }
}
