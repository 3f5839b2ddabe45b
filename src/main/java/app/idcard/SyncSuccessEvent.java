/*
 * Event posted on the bus when a device sync succeeds, exposing the parsed DeviceResponse through
 * getResponse.
 */
package app.idcard;

import app.network.model.DeviceResponse;

public class SyncSuccessEvent {

    private DeviceResponse response;

    SyncSuccessEvent(DeviceResponse response) {
        this.response = response;
    }

    public DeviceResponse getResponse() {
        return response;
    }
}
