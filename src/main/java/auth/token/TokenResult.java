/*
 * Wraps a successful TokenResponse for posting on the event bus; both getters return the same
 * wrapped response.
 */
package auth.token;

import app.model.token.TokenResponse;

public final class TokenResult {
    private TokenResponse tokenResponse;

    public TokenResult(TokenResponse tokenResponse) {
        this.tokenResponse = tokenResponse;
    }

    public final TokenResponse getTokenResponse() {
        return tokenResponse;
    }

    public final TokenResponse getResponse() {
        return tokenResponse;
    }
}
