package rb;

import com.dorbedex.dorbedex.Id123Application;

import logging.ErrorLogger;

import network.ApiCall;
import network.ApiCallback;
import network.ApiResponse;

import notification.NotificationStatusCounts;
import notification.SyncResponse;

import prefs.SharedPreferenceData;

import text.StringUtils;

public final class InvitationCountCallback implements ApiCallback<SyncResponse> {
    final SharedPreferenceData sharedPreferenceData;

    InvitationCountCallback(SharedPreferenceData sharedPreferenceData) {
        this.sharedPreferenceData = sharedPreferenceData;
    }

    @Override // network.ApiCallback
    public void onFailure(ApiCall<SyncResponse> apiCall, Throwable th) {
        ErrorLogger.instance.log(th);
    }

    @Override // network.ApiCallback
    public void onResponse(ApiCall<SyncResponse> apiCall, ApiResponse<SyncResponse> apiResponse) {
        if (apiResponse.body() != null) {
            SyncResponse body = apiResponse.body();
            if ((body).getStatus() != null) {
                SyncResponse body2 = apiResponse.body();
                if (StringUtils.equals((body2).getStatus(), "success", true)) {
                    SyncResponse body3 = apiResponse.body();
                    if ((body3).getCardInvitations() != null) {
                        SyncResponse body4 = apiResponse.body();
                        NotificationStatusCounts response = (body4).getCardInvitations();
                        if ((response).getNewCount() != null) {
                            SyncResponse body5 = apiResponse.body();
                            NotificationStatusCounts response2 = (body5).getCardInvitations();
                            Integer pendingCount = (response2).getPendingCount();

                            int intValue = pendingCount;
                            sharedPreferenceData.putInt(Id123Application.Companion.getApplication(), "NEW_CARD_INVITATION_COUNT", intValue);
                        }

                    }
                }
            }
        }
    }
}
