package app.model.user;

/**
 * Posted when authenticate-user sent by EmailRequestSender (phone flows) does not succeed. The code is the server's error code, the HTTP status as text, or ENO01.
 */
public class AuthenticationErrorEvent {
    private final String status;
    private final String message;
    private final String code;

    AuthenticationErrorEvent(String status, String message, String code) {
        this.status = status;
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }

    public String getErrorCode() {
        return code;
    }
}
