/*
 * Pairs an error code with its message, fixed at construction.
 */
package app.region;

public final class ErrorInfo {
    private String errorCode;
    private String errorMsg;

    public ErrorInfo(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
