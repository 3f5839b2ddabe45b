/*
 * Wraps the ApiResponse of a successful device registration so that RegistrationApi.registerDevice
 * can post it on the event bus.
 */
package app.region;

import api.regions.ApiResponse;

public final class RegistrationResult {

    private ApiResponse registrationResponseBody;

    public RegistrationResult(ApiResponse registrationResponseBody) {
        this.registrationResponseBody = registrationResponseBody;
    }

    public final ApiResponse getRegistrationResponseBody() {
        return this.registrationResponseBody;
    }
}
