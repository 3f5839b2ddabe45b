package app.model.user;

/**
 * Posted when auto-register reports a non-success status, an HTTP error or no connection. The code is the server's error code, the HTTP status as text, or ENO01.
 */
public class AutoRegisterErrorEvent {
    private final String status;
    private final String message;
    private final String code;

    AutoRegisterErrorEvent(String status, String message, String code) {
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
