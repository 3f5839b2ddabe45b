/*
 * Decides from a stored date whether to offer an update prompt, and builds a message dialog whose
 * positive action opens storeUrl while the other actions do nothing.
 */
package app.util;

import android.app.Activity;
import android.content.Context;

import io.id123.unionid.R;

import app.model.Organization;

import app.account.SharedPreferenceData;

public class UpdateChecker
{
    public String storeUrl = "market://details?id=com.example.app";

    private void showUpdateDialog(Context context, String text)
    {
        final Activity activity = (Activity)context;
        // A null, empty or "null" text builds no dialog; the context must be an Activity, because
        // it is cast above and used to open the URL.
        if (text != null && !text.isEmpty() && !text.equals("null"))
        {
            UpdateDialogCallback callback = new UpdateDialogCallback()
            {
                public void onMessage(CharSequence message){ }
                public void onResult(int resCode, String resultMessage, String featureCode, Organization org){ }
                public void onPositive()
                {
                    AppUtils.openUrlInBrowser(activity, storeUrl);
                }
                public void onNegative(){ }
            };

            MessageDialog dialog = new MessageDialog(
                    context,
                    context.getResources().getString(R.string.app_update),
                    text,
                    context.getResources().getString(android.R.string.ok),
                    context.getResources().getString(R.string.no_thanks),
                    callback
            );
        }
    }

    public void checkForUpdate(Context context, SharedPreferenceData userPrefs, boolean appLaunch, String text)
    {
        // If appLaunch is true or the stored LAST_LAUNCH_DATE is today, the empty branch runs.
        // Otherwise the prompt is offered and today is stored, so a later call that day does
        // nothing; the date is stored even when text is blank.
        if (appLaunch || new DateUtils().isSameDay(userPrefs.getValue(context, "LAST_LAUNCH_DATE"), new DateUtils().today()))
        {

        }
        else
        {
            showUpdateDialog(context, text);
            userPrefs.putValue(context, "LAST_LAUNCH_DATE", new DateUtils().today());
        }
    }
}
