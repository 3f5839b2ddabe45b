/*
 * Carries an error code and message pair, which RegistrationApi.registerDevice posts on the event
 * bus for non-success statuses and transport failures.
 */
package app.region;

public final class ErrorResponse {

    private String errorCode;
    private String errorMsg;


    public ErrorResponse(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorMsg() {
        return this.errorMsg;
    }
}
