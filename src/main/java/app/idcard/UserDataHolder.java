/*
 * Holds a DashboardResponse and a token string; its constructor is package-private, it has no
 * setters, and callers read both values through getters.
 */
package app.idcard;

import app.network.model.DashboardResponse;

public class UserDataHolder {
    private DashboardResponse userData;
    private String token;

    UserDataHolder(DashboardResponse response, String token) {
        this.userData = response;
        this.token = token;
    }

    public DashboardResponse getUserData() {
        return userData;
    }

    public String getToken() {
        return token;
    }
}
