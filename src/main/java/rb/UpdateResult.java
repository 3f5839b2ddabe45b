/*
 * Event describing a failed notification update, with status, message and error code; status has
 * no getter.
 */
package rb;

public final class UpdateResult {

    private String status;
    private String errorMessage;

    private String errorCode;


    public UpdateResult(String status, String errorMessage, String errorCode) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    /**
     * @return The errorCode
     */
    public final String getErrorCode() {
        return errorCode;
    }

    /**
     * @return The errorMessage
     */
    public final String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the same field as getErrorCode, such as "404" after an HTTP error or an empty string
     * after a network failure.
     */
    public final String getCode() { return errorCode; }

    /**
     * Returns the same field as getErrorMessage.
     */
    public final String getMessage() { return errorMessage; }
}
