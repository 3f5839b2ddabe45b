/*
 * Wraps the AuthResponse of a successful authenticate call for posting on the event bus.
 */
package app.model.user;

import app.model.api.AuthResponse;

public class AuthSuccessEvent
{
    private AuthResponse result;
    
    AuthSuccessEvent(final AuthResponse result) {
        this.result = result;
    }
    
    public AuthResponse getResult() {
        return this.result;
    }
}
