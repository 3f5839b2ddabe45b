/*
 * Carries the status, message and code of a failed metadata request as an event posted on the bus;
 * it has no getters.
 */
package rb;

public final class MetaErrorResult {

    private String status;
    private String errorMessage;

    private String errorCode;


    public MetaErrorResult(String status, String errorMessage, String errorCode) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }
}
