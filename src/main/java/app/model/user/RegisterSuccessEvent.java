/*
 * Carries the RegisterResponse from a successful auto-register call to bus subscribers; result is
 * package-visible.
 */
package app.model.user;

import app.model.api.RegisterResponse;

public class RegisterSuccessEvent
{
    RegisterResponse result;
    
    RegisterSuccessEvent(final RegisterResponse result) {
        this.result = result;
    }
    
    public RegisterResponse getResult() {
        return this.result;
    }
}
