/*
 * Holds an error message and code. The constructor takes the message first, then the code. getCode
 * and getErrorCode return the same field, as do getMessage and getErrorMessage.
 */
package app.model.user;

public class ErrorInfo
{
    private String code;
    private String message;
    
    ErrorInfo(final String message, final String code) {
        this.message = message;
        this.code = code;
    }
    
    public String getCode() {
        return this.code;
    }
    
    public String getMessage() {
        return this.message;
    }

    public String getErrorCode() {
        return this.code;
    }

    public String getErrorMessage() {
        return this.message;
    }
}
