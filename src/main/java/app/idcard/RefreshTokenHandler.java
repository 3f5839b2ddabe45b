package app.idcard;

import android.content.Context;

import app.account.AuthRequest;
import app.analytics.Analytics;
import app.database.LocalDatabaseHelper;
import app.model.user.AuthUrls;
import app.model.user.EventBusProvider;
import app.network.model.ListResponse;
import app.network.model.TokenListRequest;
import app.preferences.SharedPreferenceData;
import app.util.AppHelpers;
import app.util.DateUtils;
import app.util.ErrorMessages;
import app.util.LocaleHelper;
import app.util.NullOnEmptyConverterFactory;
import app.util.Tls12SocketFactory;
import app.util.TrustManagers;

import gc.g_2;

import java.util.ArrayList;
import java.util.HashMap;

import app.http.d0_2;

/**
 * Asks the server to refresh SSO tokens and, on success, updates or deletes the stored SSO entry
 * for each returned item.
 */
public class RefreshTokenHandler implements AuthUrls {
    private Context context;
    private final HashMap<String, Object> eventParams = new HashMap<>();
    private LocalDatabaseHelper cardStore;

    @g_2
    private RefreshErrorEvent newErrorEvent(String status, String msg, String errorCode) {
        return new RefreshErrorEvent(status, msg, errorCode);
    }

    @g_2
    private RefreshSuccessEvent newSuccessEvent(ListResponse response) {
        return new RefreshSuccessEvent(response);
    }

    public void start(Context context, String mockEnabled, String hashAlgorithm, String appVersion, String appType, ArrayList<String> tokens, String token, String partnerId, String password, String mockCard, String mockCardInstitution, String mockIdentity, LocalDatabaseHelper dbHelper, String region) {
        this.context = context;
        this.cardStore = dbHelper;
        // Used as is if the builder below throws; this client has no logging interceptor.
        d0_2 httpClient = new d0_2();

        try {
            httpClient = new d0_2.b_2()
                    .f(false)
                    .g(new Tls12SocketFactory(), TrustManagers.getDefaultTrustManager())
                    .b();
        } catch (Exception e) {
            te.a_2.c(e);
        }

        qe.u_2 retrofit = new qe.u_2.b_2()
                .b(AppHelpers.getApiBaseUrl(context))
                .f(httpClient)
                .a(new NullOnEmptyConverterFactory())
                .a(re.a_2.f())
                .d();

        TokenListRequest requestData = new TokenListRequest.Builder()
                .withContext(context)
                .withCredentials(new SharedPreferenceData())
                .withLanguage(LocaleHelper.getSavedLocale(context))
                .withAppVersion(hashAlgorithm)
                .withAppType(appVersion)
                .withSubApp(appType)
                .withTokens(tokens)
                .withDeviceToken(token)
                .withUserToken(partnerId)
                .withDeviceTimezone()
                .withRegion(region)
                .withRequestTimestamp()
                .build();

        ApiService services = retrofit.b(ApiService.class);
        qe.b_2<ListResponse> call;

        call = services.refreshTokens(requestData);

        call.R(new qe.d_2<ListResponse>() {
            @Override
            public void a(qe.b_2<ListResponse> call, qe.t_2<ListResponse> response) {
                if (response.a() != null) {
                    if (response.a().getStatus() == null) {
                        return;
                    }
                    if (response.a().getStatus().equalsIgnoreCase("success")) {
                        // Posted before the loop below updates the store, so a subscriber that
                        // reads the store at once may see old entries.
                        EventBusProvider.getBus().post(newSuccessEvent(response.a()));

                        LocalDatabaseHelper db = LocalDatabaseHelper.getInstance(context);

                        // An empty data list posts success and changes nothing in the store.
                        for (AuthRequest request : response.a().getData()) {
                            // Matched exactly and case-sensitively, unlike the status check; the
                            // entry is removed by institution id and email.
                            if (request.getCode().equals("INVALID")) {
                                db.deleteSso(request.getInstitutionId(), request.getEmail());
                            } else {
                                // The third value is always empty; the retry interval is turned
                                // into text and passed to nowIsoPlusMinutes for the stored
                                // timestamp.
                                db.saveSsoDetail(request.getInstitutionId(), request.getToken(), "", request.getEmail(), request.getCode(), (new DateUtils()).nowIsoPlusMinutes(String.valueOf(request.getRetryInterval())));
                            }
                        }
                    } else {
                        // Unlike the sync handler, the message and code here come from
                        // response.e() and response.f(), not from body fields.
                        EventBusProvider.getBus().post(newErrorEvent(response.a().getStatus(), response.e(), String.valueOf(response.f().f())));

                        eventParams.put("API", "Refresh SSO Token API");
                        eventParams.put("cause", ErrorMessages.getErrorMessage(RefreshTokenHandler.this.context, String.valueOf(response.f().f()), response.e()));
                        Analytics.trackEvent(Analytics.SERVER_ERROR_EVENT, eventParams);
                    }
                } else {
                    EventBusProvider.getBus().post(newErrorEvent(null, response.f().t(), String.valueOf(response.f().f())));

                    eventParams.put("API", "Refresh SSO Token API");
                    eventParams.put("cause", ErrorMessages.getErrorMessage(RefreshTokenHandler.this.context, String.valueOf(response.f().f()), response.e()));
                    eventParams.put("status-code", String.valueOf(response.f().f()));
                    Analytics.trackEvent(Analytics.HTTP_ERROR_EVENT, eventParams);
                }
            }

            @Override
            public void b(qe.b_2<ListResponse> call, Throwable throwable) {
                te.a_2.c(throwable);

                // The fixed code ENO01 marks failures with no response, as in the sync handler.
                EventBusProvider.getBus().post(newErrorEvent(null, throwable.getMessage(), "ENO01"));
            }
        });
    }
}
