package app.organisation;

/**
 * Posted when an organisation request does not succeed; the code is the server's, the HTTP status
 * as text, or ENO01.
 */
public class OrganisationError {
    private final String status;
    private final String message;
    private final String code;

    OrganisationError(String status, String message, String code) {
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
