package app.network.model;

import ka.a_2;
import ka.c_2;

/**
 * This class has only getters and never assigns its own fields. Values come from outside the
 * class, and any of them may be null.
 */
public class AuthResponse {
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
    @c_2("token")
    private String token;
    @a_2
    @c_2("email")
    private String email;

    @a_2
    @c_2("card-id")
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
