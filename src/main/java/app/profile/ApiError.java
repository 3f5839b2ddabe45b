package app.profile;

import hd.m_2;

/**
 * Posted on the event bus when an update fails. Status is stored but has no getter.
 */
public final class ApiError {
    private String status;
    private String errorCode;
    private String errorMessage;

    /**
     * Takes the message before the code, unlike the field order.
     */
    public ApiError(String status, String errorMessage, String errorCode) {
        m_2.f(status, "status");
        m_2.f(errorMessage, "errorMessage");
        m_2.f(errorCode, "errorCode");
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }
}
