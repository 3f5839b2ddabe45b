/*
 * Holds a failed profile update's status, message and code as non-null strings; only the code and
 * message have getters.
 */
package app.profile;

import kotlin.jvm.internal.Intrinsics;

public final class ApiError {
    private String status;
    private String errorCode;
    private String errorMessage;

    /**
     * Arguments come in the order status, message, code, which differs from the field order; any
     * null argument throws at entry.
     */
    public ApiError(String status, String errorMessage, String errorCode) {
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(errorMessage, "errorMessage");
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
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
