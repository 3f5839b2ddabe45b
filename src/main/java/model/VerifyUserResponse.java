/*
 * Gson fills the five fields from the verify-user JSON under the keys named in @SerializedName,
 * and the getters only return them. A key absent from a reply leaves its field null, so callers
 * that read the user or device token must handle null.
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of verify-user: on success the long-lived user and device tokens.
 */
public class VerifyUserResponse {
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("error-message")
    private String errorMessage;
    @Expose
    @SerializedName("error-code")
    private String errorCode;
    @Expose
    @SerializedName("user-token")
    private String userToken;
    @Expose
    @SerializedName("device-token")
    private String deviceToken;

    public String getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
