/*
 * Gson fills these four fields from the update-user reply by their hyphenated keys. A key missing
 * from the reply leaves its field null, so getUser can return null even when the reply parsed.
 */
package api;

import app.account.UserProfile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of update-user: the profile as it stands after the update.
 */
public class ProfileDataResponse {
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
    @SerializedName("user")
    private UserProfile user;

    public String getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public UserProfile getUser() {
        return user;
    }
}
