/*
 * Holds one AuthResponse given at construction; getResult and getPayload return the same object.
 */
package app.model.user;

import app.model.api.AuthResponse;

public class AuthPayloadEvent
{
    private AuthResponse result;
    
    AuthPayloadEvent(final AuthResponse result) {
        this.result = result;
    }
    
    public AuthResponse getResult() {
        return this.result;
    }

    public AuthResponse getPayload() {
        return this.result;
    }
}
