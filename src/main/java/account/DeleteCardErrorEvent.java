package account;

/**
 * Posted when authenticate-user for an account action (unlink a card, device or credential, add
 * or change one) does not succeed. The code is the server's error code, the HTTP status as text,
 * or ENO01.
 */
public final class DeleteCardErrorEvent {
    private final String status;
    private final String errorMessage;
    private final String errorCode;

    public DeleteCardErrorEvent(String status, String errorMessage, String errorCode) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return errorMessage;
    }

    public String getCode() {
        return errorCode;
    }
}
