package app.idcard;

import app.network.model.AuthResponse;
import app.network.model.DashboardResponse;
import app.network.model.DeviceResponse;
import app.network.model.ListResponse;
import app.network.model.RegisterDeviceRequest;
import app.network.model.RegisterNotificationRequest;
import app.network.model.SsoLoginRequest;
import app.network.model.TokenListRequest;

/**
 * Each method maps to a relative path under v02, resolved against the base URL given when the
 * client is built; the request body is the argument.
 */
public interface ApiService {
    @se.o_2("v02/activate-cards-with-token")
    qe.b_2<AuthResponse> activateCards(@se.a_2 SsoLoginRequest request);

    @se.o_2("v02/sync-user-data")
    qe.b_2<DashboardResponse> syncUserData(@se.a_2 RegisterDeviceRequest request);

    @se.o_2("v02/refresh-tokens")
    qe.b_2<ListResponse> refreshTokens(@se.a_2 TokenListRequest request);

    @se.o_2("v02/register-user-device")
    qe.b_2<DeviceResponse> registerDevice(@se.a_2 RegisterNotificationRequest request);
}
