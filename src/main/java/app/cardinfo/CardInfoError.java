package app.cardinfo;

/**
 * Posted when get-card-info does not succeed; the code is the server's, the HTTP status as text,
 * or ENO01.
 */
public class CardInfoError {
    private final String status;
    private final String message;
    private final String code;

    CardInfoError(String status, String message, String code) {
        this.status = status;
        this.message = message;
        this.code = code;
    }

    public String getErrorMessage() {
        return message;
    }

    public String getErrorCode() {
        return code;
    }
}
