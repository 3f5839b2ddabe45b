/*
 * Holds a successful metadata reply so it can be posted on the event bus as its own event type.
 */
package rb;

import notification.SyncResponse;

public final class MetaResponseWrapper {

    private SyncResponse response;

    public MetaResponseWrapper(SyncResponse notificationMetaDataResponse) {
        this.response = notificationMetaDataResponse;
    }

    public final SyncResponse getResponse() {
        return response;
    }
}
