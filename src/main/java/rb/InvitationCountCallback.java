/*
 * Handles the reply to a notification metadata request. When the reply reports success, it saves
 * the pending card invitation count into shared preferences; a failed call is only logged.
 */
package rb;

import com.dorbedex.dorbedex.Id123Application;

import app.util.ErrorLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import notification.NotificationStatusCounts;
import notification.SyncResponse;

import app.account.SharedPreferenceData;

import kotlin.text.StringsKt;

public final class InvitationCountCallback implements Callback<SyncResponse> {
    final SharedPreferenceData sharedPreferenceData;

    /**
     * Package-private, so only code in this package creates it, as fetchInvitationCount does.
     */
    InvitationCountCallback(SharedPreferenceData sharedPreferenceData) {
        this.sharedPreferenceData = sharedPreferenceData;
    }

    @Override // Callback
    public void onFailure(Call<SyncResponse> apiCall, Throwable th) {
        // Nothing is written on failure, so the count stored earlier stays in place.
        ErrorLogger.instance.log(th);
    }

    @Override // Callback
    public void onResponse(Call<SyncResponse> apiCall, Response<SyncResponse> apiResponse) {
        // Each check ends the method quietly when it fails. A null body, a null status, a status
        // other than success, or null card invitations all leave the stored count unchanged. The
        // status is compared ignoring case, so "SUCCESS" also matches.
        if (apiResponse.body() != null) {
            SyncResponse body = apiResponse.body();
            if ((body).getStatus() != null) {
                SyncResponse body2 = apiResponse.body();
                if (StringsKt.equals((body2).getStatus(), "success", true)) {
                    SyncResponse body3 = apiResponse.body();
                    if ((body3).getCardInvitations() != null) {
                        SyncResponse body4 = apiResponse.body();
                        NotificationStatusCounts response = (body4).getCardInvitations();
                        // Only the new count is checked for null, but the value saved is the
                        // pending count. A reply with new count 3 and pending count 5 stores 5; a
                        // null pending count stores nothing.
                        if ((response).getNewCount() != null) {
                            SyncResponse body5 = apiResponse.body();
                            NotificationStatusCounts response2 = (body5).getCardInvitations();
                            Integer pendingCount = (response2).getPendingCount();

                            if (pendingCount != null) {
                                int intValue = pendingCount;
                                sharedPreferenceData.putInt(Id123Application.Companion.getApplication(), "NEW_CARD_INVITATION_COUNT", intValue);
                            }
                        }

                    }
                }
            }
        }
    }
}
