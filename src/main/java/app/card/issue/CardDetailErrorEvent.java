package app.card.issue;

/**
 * Posted when an issue-card step fails with a server message, an HTTP error (status and message
 * are then the reason phrase) or no connection (code ENO01).
 */
public class CardDetailErrorEvent {
    private final String status;
    private final String message;
    private final String code;

    CardDetailErrorEvent(String status, String message, String code) {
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

    public String getCause() {
        return message;
    }

    public String getErrorMessage() {
        return message;
    }

    public String getErrorCode() {
        return code;
    }
}
