/*
 * Event posted on the bus after a successful token refresh, holding the parsed ListResponse.
 */
package app.idcard;

import app.network.model.ListResponse;

public class RefreshSuccessEvent {
    private ListResponse response;

    RefreshSuccessEvent(ListResponse response) {
        this.response = response;
    }
}
