package app.network.model;

import app.account.AppFlags;
import app.account.Card;
import app.account.DeviceInfo;
import app.account.UserProfile;

import ka.a_2;
import ka.c_2;

import java.util.ArrayList;

/**
 * Read-only response. Every field may be null, including the device and card lists.
 */
public class DashboardResponse {
    @a_2
    @c_2("status")
    private String status;
    @a_2
    @c_2("message")
    private String message;
    @a_2
    @c_2("error-message")
    private String errorMessage;
    @a_2
    @c_2("error-code")
    private String errorCode;
    @a_2
    @c_2("user")
    private UserProfile user;
    @a_2
    @c_2("app")
    private AppFlags app;
    @a_2
    @c_2("devices")
    private ArrayList<DeviceInfo> devices;
    @a_2
    @c_2("cards")
    private ArrayList<Card> cards;


    public AppFlags getApp() {
        return app;
    }

    /**
     * Returns the internal list, not a copy, so changes made by the caller affect this response.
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
}
