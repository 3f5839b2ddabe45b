/*
 * Gson fills status, errorMessage, errorCode and token from the status, error-message, error-code
 * and token keys, and the getters only return them. A key that is absent from the reply leaves its
 * field null.
 */
package app.model.token;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of get-api-token: the token sent as api-token when issuing the card.
 */
public class TokenResponse {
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
    @SerializedName("token")
    private String token;

    public String getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getToken() {
        return token;
    }
}
