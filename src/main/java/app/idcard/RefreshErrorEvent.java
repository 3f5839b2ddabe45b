package app.idcard;

/**
 * Posted when refresh-tokens (stored SSO tokens) does not succeed.
 */
public class RefreshErrorEvent {
    private final String status;
    private final String message;
    private final String code;

    RefreshErrorEvent(String status, String message, String code) {
        this.status = status;
        this.message = message;
        this.code = code;
    }
}
