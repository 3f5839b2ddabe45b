package app.action;

import android.content.Context;

import app.account.SharedPreferenceData;
import app.model.user.AuthView;
import app.util.AppUtils;
import io.id123.unionid.R;
import rb.UpdateNotificationRepository;

/**
 * Sends what the user did with a card invitation ("view", "archive") to the update call, with the
 * invitation's id and the time it was done.
 */
public final class ActionLogger {
    private final Context context;
    private final AuthView view;

    public ActionLogger(Context context, AuthView view) {
        this.context = context;
        this.view = view;
    }

    public void sendAction(String invitationId, String action) {
        SharedPreferenceData prefs = new SharedPreferenceData();
        new UpdateNotificationRepository().updateNotification("YOUR_APP_ID", AppUtils.getAppVersionString(context, false),
                context.getResources().getString(R.string.app_type), invitationId, prefs.getValue(context, "USER_TOKEN"),
                prefs.getValue(context, "DEVICE_TOKEN"), action, String.valueOf(System.currentTimeMillis() / 1000), view,
                prefs.getValue(context, "DEFAULT_REGION"));
    }
}
