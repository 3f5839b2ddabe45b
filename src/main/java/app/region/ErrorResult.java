/*
 * Carries an error code and message, set once in the constructor and read back through two
 * getters; no setters exist.
 */
package app.region;

public final class ErrorResult {
    private String errorCode;
    private String errorMsg;

    public ErrorResult(String errorCode, String errorMsg) {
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
