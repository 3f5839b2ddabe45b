package app.util;

import app.model.Organization;

/**
 * Result hooks for dialogs; UpdateChecker acts only on onPositive.
 */
public interface DialogCallback
{
    public void onMessage(CharSequence label);
    public void onResult(int resCode, String resultMessage, String featureCode, Organization org);
    public void onPositive();
    public void onNegative();
}
