package auth.verify;

import retrofit2.http.GET;
import retrofit2.http.Body;

import model.VerifyUserRequest;
import model.VerifyUserResponse;

import retrofit2.Call;

/**
 * Resolved against the base URL the caller's client is built with.
 */
public interface VerifyUserApi {
    @GET("v02/verify-user")
    public  Call<VerifyUserResponse> verifyUser(@Body VerifyUserRequest request);
}
