/*
 * A smaller, read-only device record for Gson that uses the same notification, type, model and
 * make keys as DeviceInfo. Only the notification token has a getter.
 */
package app.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceSummary {
    @SerializedName("device-notification-token")
    @Expose
    private String notificationToken;

    @SerializedName("device-type")
    @Expose
    private String type;

    @SerializedName("device-model")
    @Expose
    private String model;

    @SerializedName("device-make")
    @Expose
    private String make;

    public String getNotificationToken() {
        return this.notificationToken;
    }
}
