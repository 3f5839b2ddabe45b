/*
 * Carries a successful SSO refresh's AuthResponse to bus subscribers; only this package can
 * construct it.
 */
package app.idcard;

import app.network.model.AuthResponse;

public class SsoTokenResult {

    private AuthResponse response;

    SsoTokenResult(AuthResponse response) {
        this.response = response;
    }

    public AuthResponse getResponse() {
        return response;
    }
}
