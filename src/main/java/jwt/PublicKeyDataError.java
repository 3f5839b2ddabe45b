package jwt;

/** A verifier's URL could not be read: the HTTP status or "ENO01" (no connection) and a message. */
public final class PublicKeyDataError {
    private final String message;
    private final String code;

    public PublicKeyDataError(String message, String code) {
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
