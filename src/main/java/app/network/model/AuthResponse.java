/*
 * Holds one authentication reply as Gson reads it. Each field is filled from the JSON key named in
 * its SerializedName, so a key the server leaves out stays null.
 */
package app.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthResponse {
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("message")
    private String message;
    /**
     * The JSON key has a hyphen, so SerializedName is what matches error-message to this field.
     */
    @Expose
    @SerializedName("error-message")
    private String errorMessage;
    @Expose
    @SerializedName("error-code")
    private String errorCode;
    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("card-id")
    private String cardId;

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

    public String getToken() {
        return token;
    }
}
