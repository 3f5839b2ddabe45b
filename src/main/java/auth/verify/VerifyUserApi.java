/*
 * Retrofit interface that POSTs a VerifyUserRequest as the body to v02/verify-user.
 */
package auth.verify;

import retrofit2.http.POST;
import retrofit2.http.Body;

import model.VerifyUserRequest;
import model.VerifyUserResponse;

import retrofit2.Call;

public interface VerifyUserApi {
    @POST("v02/verify-user")
    public  Call<VerifyUserResponse> verifyUser(@Body VerifyUserRequest request);
}
