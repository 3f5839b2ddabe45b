/*
 * Carries the status, message and code of a failed token request to event-bus subscribers; getCode
 * and getMessage return the same fields as getErrorCode and getErrorMessage.
 */
package auth.token;

public final class ApiError {
    private String status;
    private String errorMessage;
    private String errorCode;

    public ApiError(String status, String errorMessage, String errorCode) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final String getErrorCode() {
        return errorCode;
    }

    public final String getCode() { return errorCode; }
    public final String getMessage() { return errorMessage; }
}
