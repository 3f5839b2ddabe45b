package app.organisation;

import app.model.OrganizationResponse;

/**
 * Posted on the bus with the answer to a single-organisation request.
 */
public class OrganisationResponseEvent {

    private final OrganizationResponse response;

    public OrganisationResponseEvent(OrganizationResponse response) {
        this.response = response;
    }

    public OrganizationResponse getResponse() {
        return response;
    }
}
