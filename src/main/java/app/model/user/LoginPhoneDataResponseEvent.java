/*
 * Wraps the successful check-user body for bus subscribers. getResponse and getData both return
 * the same object, which the package-private constructor stores once.
 */
package app.model.user;

import app.model.api.CheckUserResponse;

/**
 * Posted by EmailRequestSender when check-user succeeds.
 */
public class LoginPhoneDataResponseEvent {
    private final CheckUserResponse response;

    LoginPhoneDataResponseEvent(CheckUserResponse response) {
        this.response = response;
    }

    public CheckUserResponse getResponse() {
        return response;
    }

    public CheckUserResponse getData() {
        return response;
    }
}
