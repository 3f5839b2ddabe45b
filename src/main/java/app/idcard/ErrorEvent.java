/*
 * Holds the status, message and code given when built; only message and code are readable, and
 * only app.idcard classes can build one.
 */
package app.idcard;

/**
 * Posted when activate-cards-with-token (SSO card activation) does not succeed.
 */
public class ErrorEvent {
    private final String status;
    private final String message;
    private final String code;

    ErrorEvent(String status, String message, String code) {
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
}
