/*
 * Declares the Retrofit endpoints for sign-in, auto-registration and user checks. Each method
 * returns a Call that the caller enqueues, and each path is relative to the base URL set on the
 * Retrofit builder.
 */
package app.model.user;

import app.model.api.AuthRequest;
import app.model.api.AuthResponse;
import app.model.api.CheckUserRequest;
import app.model.api.CheckUserResponse;
import app.model.api.RegisterRequest;
import app.model.api.RegisterResponse;

import retrofit2.http.Part;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;

public interface AuthApi
{
    @POST("v02/authenticate-user")
    Call<AuthResponse> authenticateUser(@Body final AuthRequest request);
    
    /**
     * This is the multipart form of the same endpoint. The request object is converted into a part
     * named json, and the photo part brings its own name and filename. Retrofit leaves out a null
     * photo part.
     */
    @Multipart
    @POST("v02/authenticate-user")
    Call<AuthResponse> authenticateUserWithPhoto(@Part("json") final AuthRequest request, @Part final MultipartBody.Part photo);
    
    @POST("v02/auto-register")
    Call<RegisterResponse> autoRegister(@Body final RegisterRequest request);
    
    @POST("v02/check-user")
    Call<CheckUserResponse> checkUser(@Body final CheckUserRequest request);
}
