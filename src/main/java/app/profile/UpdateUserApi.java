/*
 * Retrofit interface for the update: a multipart POST to v02/update-user with the request as the
 * "json" part plus a photo part.
 */
package app.profile;

import api.ProfileDataResponse;
import api.UpdateUserRequest;

import retrofit2.Call;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import okhttp3.MultipartBody;

public interface UpdateUserApi {
    @Multipart
    @POST("v02/update-user")
    Call<ProfileDataResponse> updateUser(@Part("json") UpdateUserRequest dataRequest, @Part MultipartBody.Part photo);
}
