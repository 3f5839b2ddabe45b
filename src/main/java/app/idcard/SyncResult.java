/*
 * Carries a sync response and one string to bus subscribers. getMessage and getRegion return the
 * same field, which SyncService fills with its region argument.
 */
package app.idcard;

import app.network.model.DashboardResponse;

public class SyncResult {
    private DashboardResponse response;
    private String message;

    SyncResult(DashboardResponse response, String message) {

        this.response = response;
        this.message = message;
    }

    public DashboardResponse getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public String getRegion() {
        return message;
    }
}
