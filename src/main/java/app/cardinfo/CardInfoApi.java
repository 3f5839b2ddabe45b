/*
 * Retrofit contract that posts a card-info request body to v02/get-card-info and returns a call
 * for the response.
 */
package app.cardinfo;

import app.model.card.CardInfoRequest;
import app.model.card.CardInfoResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CardInfoApi {

    @POST("v02/get-card-info")
    Call<CardInfoResponse> getCardInfo(@Body CardInfoRequest request);

}
