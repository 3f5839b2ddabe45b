/*
 * Fetches, in the background, the JSON behind a URL read from a QR code and reports the outcome on
 * the event bus, never through a return value. A Retrofit instance is built for the URL's host.
 * The call is queued, and exactly one event follows for each call: the response body when it
 * carries a result, otherwise a PublicKeyDataError. Listeners must be registered on the bus before
 * handleUrl is called.
 */
package app.jwt;

import android.content.Context;

import app.model.user.EventBusProvider;
import app.util.ErrorLogger;
import jwt.PublicKeyDataError;
import jwt.PublicKeyDataResponse;
import okhttp3.HttpUrl;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * Reads the key data behind the URL of a scanned QR code. The answer is posted on the bus as
 * PublicKeyDataResponse, a failure as PublicKeyDataError.
 */
public final class SessionInfo {
    interface KeyDataApi {
        @GET
        Call<PublicKeyDataResponse> fetch(@Url String url);
    }

    public void handleUrl(Context context, String url) {
        Call<PublicKeyDataResponse> call;
        try {
            Retrofit retrofit = new Retrofit.Builder().baseUrl(HttpUrl.get(url).resolve("/"))
                    .addConverterFactory(GsonConverterFactory.create()).build();
            // With @Url the full URL overrides the base, so the path and query still reach the
            // server.
            call = retrofit.create(KeyDataApi.class).fetch(url);
        } catch (Exception e) {
            ErrorLogger.log(e);
            EventBusProvider.getBus().post(new PublicKeyDataError(e.getMessage(), "ENO01"));
            // Returns before enqueue, so a setup failure produces only this one error event.
            return;
        }
        call.enqueue(new Callback<PublicKeyDataResponse>() {
            @Override
            public void onResponse(Call<PublicKeyDataResponse> call, Response<PublicKeyDataResponse> response) {
                // Retrofit leaves body() null for a non-2xx status, so this one test covers HTTP
                // errors and 2xx replies that lack a result.
                if (response.body() != null && response.body().getResult() != null) {
                    EventBusProvider.getBus().post(response.body());
                } else {
                    // The error code is the HTTP status as text: a 404 gives "404", and a 200
                    // without a result gives "200".
                    EventBusProvider.getBus().post(new PublicKeyDataError(response.message(), String.valueOf(response.code())));
                }
            }

            @Override
            public void onFailure(Call<PublicKeyDataResponse> call, Throwable throwable) {
                ErrorLogger.log(throwable);
                // A transport failure, such as no network or a timeout, gets the same code as a
                // setup failure, so listeners cannot tell the two apart by code.
                EventBusProvider.getBus().post(new PublicKeyDataError(throwable.getMessage(), "ENO01"));
            }
        });
    }
}
