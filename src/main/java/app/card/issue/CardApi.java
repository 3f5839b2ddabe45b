/*
 * Retrofit calls for the card endpoint. All three post multipart to v02/issue-card, with the
 * request as the part named json. issueCard and updateCard add a file part, which CardSubmitter
 * passes as null when there is no image; submitCard sends the json part alone.
 */
package app.card.issue;

import app.card.CardRequest;
import app.card.CardResponse;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface CardApi {
    @Multipart
    @POST("v02/issue-card")
    Call<CardResponse> issueCard(
            @Part("json") CardRequest appContentRequestPojo,
            @Part MultipartBody.Part file);

    @Multipart
    @POST("v02/issue-card")
    Call<CardResponse> submitCard(
            @Part("json") CardRequest appContentRequestPojo
    );

    @Multipart
    @POST("v02/issue-card")
    Call<CardResponse> updateCard(
            @Part("json") CardRequest appContentRequestPojo,
            @Part MultipartBody.Part file);


}
