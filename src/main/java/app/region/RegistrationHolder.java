/*
 * Wraps the response from the region-registrations call; the value is fixed in the constructor,
 * read through the getter, and may be null.
 */
package app.region;

import api.regions.RegistrationsResponse;

public final class RegistrationHolder {
    private RegistrationsResponse registrationBody;

    public RegistrationHolder(RegistrationsResponse registrationResponseBody) {
        this.registrationBody = registrationResponseBody;
    }

    public final RegistrationsResponse getRegistrationBody() {
        return this.registrationBody;
    }
}
