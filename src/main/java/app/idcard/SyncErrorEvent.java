package app.idcard;

/**
 * Posted when SyncUserDataHandler's sync does not succeed.
 */
public class SyncErrorEvent {
    private final String status;
    private final String message;
    private final String code;

    SyncErrorEvent(String status, String message, String code) {
        this.status = status;
        this.message = message;
        this.code = code;
    }
}
