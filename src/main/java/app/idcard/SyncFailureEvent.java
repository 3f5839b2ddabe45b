package app.idcard;

/**
 * Posted when SyncService.syncIfIdle gets a non-success status or cannot reach the server.
 */
public class SyncFailureEvent {
    private final String status;
    private final String message;
    private final String code;

    SyncFailureEvent(String status, String message, String code) {
        this.status = status;
        this.message = message;
        this.code = code;
    }
}
