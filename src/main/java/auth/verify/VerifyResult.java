/*
 * Holds the outcome of a non-successful verification as five strings, which VerifyUserClient posts
 * on the event bus. The constructor rejects any null argument, so callers pass "" for absent
 * values. Only the error code and error message are exposed through getters.
 */
package auth.verify;

import kotlin.jvm.internal.Intrinsics;

public final class VerifyResult {
    private String status;
    private String errorMessage;
    private String errorCode;
    private String authToken;
    private String validationTries;

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public VerifyResult(String status, String errorMessage, String errorCode, String authToken, String validationTries) {
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(errorMessage, "errorMessage");
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        Intrinsics.checkNotNullParameter(authToken, "authToken");
        Intrinsics.checkNotNullParameter(validationTries, "validationTries");
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.authToken = authToken;
        this.validationTries = validationTries;
    }
}
