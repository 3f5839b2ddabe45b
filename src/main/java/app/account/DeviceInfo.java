/*
 * Describes a device (id, make, model, type, registration value and notification token), exchanged
 * as JSON through Gson and Serializable for Java serialization. Setters let callers fill every
 * field except the notification token, which has no setter.
 */
package app.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    /**
     * Stored as a String; no parsing into a date or flag happens here.
     */
    @SerializedName("device-registered")
    @Expose
    private String registered;

    @SerializedName("device-id")
    @Expose
    private String deviceId;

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

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getMake() {
        return this.make;
    }

    public String getModel() {
        return this.model;
    }

    public String getNotificationToken() {
        return this.notificationToken;
    }

    /**
     * Alias of getNotificationToken, returning the same field.
     */
    public String getDeviceToken() {
        return notificationToken;
    }

    public String getRegistered() {
        return this.registered;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Each setter stores its argument as given, including null.
     */
    public void setDeviceId(String str) {
        this.deviceId = str;
    }

    public void setMake(String str) {
        this.make = str;
    }

    public void setModel(String str) {
        this.model = str;
    }

    public void setRegistered(String str) {
        this.registered = str;
    }

    public void setType(String str) {
        this.type = str;
    }
}
