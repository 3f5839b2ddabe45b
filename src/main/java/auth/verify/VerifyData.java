/*
 * Wraps a non-null verification response so it can be posted on the event bus; both getters return
 * the same stored response.
 */
package auth.verify;

import kotlin.jvm.internal.Intrinsics;

import model.VerifyUserResponse;

public final class VerifyData {
    private VerifyUserResponse verifyData;

    public final VerifyUserResponse getVerifyData() {
        return this.verifyData;
    }

    public VerifyData(VerifyUserResponse verifyDataResponse) {
        Intrinsics.checkNotNullParameter(verifyDataResponse, "verifyDataResponse");
        this.verifyData = verifyDataResponse;
    }

    public final VerifyUserResponse getResponse() {
        return this.verifyData;
    }
}
