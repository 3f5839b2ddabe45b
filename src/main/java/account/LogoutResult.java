/*
 * Wraps a logout response body so it can be posted as a bus event; both getters return the same
 * stored response.
 */
package account;

import model.LogoutResponse;

public final class LogoutResult {

    public LogoutResponse getLogoutDataResponse() {
        return logoutDataResponse;
    }

    private LogoutResponse logoutDataResponse;

    public LogoutResult(LogoutResponse logoutDataResponse) {
        super();
        this.logoutDataResponse=logoutDataResponse;
    }

    public LogoutResponse getResponse() {
        return logoutDataResponse;
    }

}
