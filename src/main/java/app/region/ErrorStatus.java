/*
 * Holds an error code and message given at construction.
 */
package app.region;

public final class ErrorStatus {
    private String errorCode;
    private String errorMsg;

    public ErrorStatus(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
