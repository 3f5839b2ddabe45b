/*
 * Declares the Retrofit endpoints the app posts to. Each one sends a request model as the JSON
 * body and returns a Call of a response model, with relative paths resolved against the base URL
 * of the Retrofit instance that creates it. RefreshTokenHandler uses refreshTokens and
 * SyncUserDataHandler uses registerDevice.
 */
package app.idcard;

import app.network.model.AuthResponse;
import app.network.model.DashboardResponse;
import app.network.model.DeviceResponse;
import app.network.model.ListResponse;
import app.network.model.RegisterDeviceRequest;
import app.network.model.RegisterNotificationRequest;
import app.network.model.SsoLoginRequest;
import app.network.model.TokenListRequest;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiService {
    @POST("v02/activate-cards-with-token")
    Call<AuthResponse> activateCards(@Body SsoLoginRequest request);

    @POST("v02/sync-user-data")
    Call<DashboardResponse> syncUserData(@Body RegisterDeviceRequest request);

    @POST("v02/refresh-tokens")
    Call<ListResponse> refreshTokens(@Body TokenListRequest request);

    @POST("v02/register-user-device")
    Call<DeviceResponse> registerDevice(@Body RegisterNotificationRequest request);
}
