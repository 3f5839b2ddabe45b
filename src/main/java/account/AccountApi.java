/*
 * Retrofit service whose two POST methods send a request object as the body, converted by the
 * Retrofit instance's converters, to paths relative to its base URL, returning an unstarted Call.
 */
package account;

import retrofit2.http.Body;
import retrofit2.http.POST;

import retrofit2.Call;

import model.AuthenticateRequest;
import model.AuthenticateResponse;
import model.LogoutRequest;
import model.LogoutResponse;

public interface AccountApi {

    @POST("v02/logout.php")
    Call<LogoutResponse> logout(@Body LogoutRequest logoutRequest);

    @POST("v02/authenticate-user")
    Call<AuthenticateResponse> authenticateUser(@Body AuthenticateRequest authenticateRequest);
}
