/*
 * Builds web page addresses by adding fixed paths to AppUtils.getRegionBaseUrl(). They are
 * computed once, when the interface is first initialized, so later region changes do not alter
 * them.
 */
package app.model.user;

import app.util.AppUtils;

public interface AuthUrls
{
    public static final String aiUrl = AppUtils.getRegionBaseUrl()+"/ai?";
    public static final String ciUrl = AppUtils.getRegionBaseUrl()+"/ci?";
    public static final String learnMoreUrl = AppUtils.getRegionBaseUrl()+"/learn-more";
    public static final String deleteAccountUrl = AppUtils.getRegionBaseUrl()+"/user/account/delete/request?";
    public static final String feedbackUrl = AppUtils.getRegionBaseUrl()+"/app/feedback?";
}
