/*
 * Event that carries a failed logout's status, message and code, all set once in the constructor;
 * getters expose only the message and the code.
 */
package account;

public final class ApiStatus {
    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private String errorCode;
    private String errorMessage;
    private String status;

    public ApiStatus(String status, String errorMessage, String errorCode) {
        super();
        this.status=status;
        this.errorMessage=errorMessage;
        this.errorCode=errorCode;
    }

}
