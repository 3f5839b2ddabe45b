package app.idcard;

/**
 * Posted when a dashboard sync (sync-user-data) fails: the message is already resolved through
 * ErrorMessages for server errors; the code is the server's, the HTTP status as text, or ENO01.
 */
public class DashboardErrorEvent {
    private final String status;
    private final String message;
    private final String code;

    DashboardErrorEvent(String status, String message, String code) {
        this.status = status;
        this.message = message;
        this.code = code;
    }

    public String getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
