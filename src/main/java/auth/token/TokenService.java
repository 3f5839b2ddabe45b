/*
 * Retrofit interface that POSTs a TokenRequest as the request body and returns a deferred call.
 */
package auth.token;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.POST;

import app.model.token.TokenRequest;
import app.model.token.TokenResponse;

public interface TokenService {
    @POST("v02/get-api-token")
    Call<TokenResponse> fetchToken(@Body TokenRequest tokenRequest);
}
