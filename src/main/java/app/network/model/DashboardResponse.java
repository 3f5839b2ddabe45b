/*
 * Carries one dashboard reply decoded by Gson: status and error strings beside the user profile,
 * app flags, device list and card list, each filled from the JSON key in its SerializedName.
 * Several getters are aliases for the same field, so callers can use any of them interchangeably.
 */
package app.network.model;

import app.account.AppFlags;
import app.account.Card;
import app.account.DeviceInfo;
import app.account.UserProfile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DashboardResponse {
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("error-message")
    private String errorMessage;
    @Expose
    @SerializedName("error-code")
    private String errorCode;
    @Expose
    @SerializedName("user")
    private UserProfile user;
    @Expose
    @SerializedName("app")
    private AppFlags app;
    @Expose
    @SerializedName("devices")
    private ArrayList<DeviceInfo> devices;
    @Expose
    @SerializedName("cards")
    private ArrayList<Card> cards;


    public AppFlags getApp() {
        return app;
    }

    /**
     * Returns the list Gson built, not a copy, so changes a caller makes show up in this response;
     * it is null when the reply had no cards key.
     */
    public ArrayList<Card> getCards() {
        return cards;
    }

    public ArrayList<DeviceInfo> getDevices() {
        return devices;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public UserProfile getUser() {
        return user;
    }

    /**
     * getUser, getUserProfile, getProfile and getUserInfo all return the same user object, as
     * getConfig does for app and getDeviceInfo for devices.
     */
    public UserProfile getUserProfile() {
        return user;
    }

    public UserProfile getProfile() {
        return user;
    }

    public UserProfile getUserInfo() {
        return user;
    }

    public AppFlags getConfig() {
        return app;
    }

    public ArrayList<DeviceInfo> getDeviceInfo() {
        return devices;
    }
}
