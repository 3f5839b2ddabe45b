package app.model.user;

/**
 * Posted when check-user answers "failure", fails over HTTP, or (from AuthPresenter's
 * authenticate-user) cannot reach the server; takes the code before the message.
 */
public class CheckUserErrorEvent {
    private final String code;
    private final String message;

    CheckUserErrorEvent(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }
}
