/*
 * Wraps a successful authenticate response so it can be posted as a bus event;
 * getUnLinkDataResponse and getResponse both return the same stored object.
 */
package account;

import model.AuthenticateResponse;

public final class UnlinkResult {

    public AuthenticateResponse getUnLinkDataResponse() {
        return unLinkDataResponse;
    }

    private AuthenticateResponse unLinkDataResponse;

    public UnlinkResult(AuthenticateResponse unLinkDataResponse) {
        super();
        this.unLinkDataResponse=unLinkDataResponse;
    }

    public AuthenticateResponse getResponse() {
        return unLinkDataResponse;
    }

}
