/*
 * Gson fills this from a sync reply that bundles a status, a message, the push-notification unread
 * data, card invitation counts, a card-migrated flag and a version notice; message and
 * versionNotification have no getters.
 */
package notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class SyncResponse {

    public final NotificationStatusCounts getCardInvitations() {
        return this.cardInvitations;
    }

    public final UnreadCount getPushNotifications() {
        return this.pushNotifications;
    }

    public final String getStatus() {
        return this.status;
    }

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("push-notifications")
    private UnreadCount pushNotifications;

    @Expose
    @SerializedName("version-notification")
    private VersionNotification versionNotification;

    @Expose
    @SerializedName("card-invitations")
    private NotificationStatusCounts cardInvitations;

    @Expose
    @SerializedName("card-migrated")
    private Boolean cardMigrated;

    public final Boolean getCardMigrated() {
        return this.cardMigrated;
    }

    @Expose
    @SerializedName("status")
    private String status;

    /**
     * This returns the same object as getPushNotifications.
     */
    public final UnreadCount getUnreadCount() {
        return this.pushNotifications;
    }

    /** The cards changed on the server since this device last synced. */
    public final Boolean getDashboardUpdated() {
        // This reads the cardMigrated field, so it always agrees with getCardMigrated, and it is
        // null when the reply has no "card-migrated" key.
        return this.cardMigrated;
    }
}
