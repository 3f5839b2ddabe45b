/*
 * Routes an incoming deep-link Intent to a screen. handleIntent accepts one URI scheme and passes
 * the Uri to resolveDeepLink, which branches on the host, the action query parameter and the path.
 * Most branches test whether the "SUCCESS_DASHBOARD" and "SUCCESS_TUTORIAL" preference strings are
 * non-empty. They then either return an IntentNavigator Intent for handleIntent to start, or start
 * and finish activities themselves and return null. Other branches call OrganisationRequest or
 * AuthPresenter with the shared AuthView listener, write region and token values to
 * SharedPreferenceData, or set flags and maps on the AppState singleton.
 */
package app.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import app.account.Card;
import app.database.IdeeDatabaseHelper;
import app.jwt.JwtHelper;
import app.model.user.AuthPresenter;
import app.model.user.AuthView;
import app.navigation.IntentNavigator;
import app.util.AppUtils;
import app.util.DeviceIdProvider;

import io.id123.unionid.R;

import app.account.SharedPreferenceData;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import com.auth0.android.jwt.JWT;

import app.analytics.Analytics;
import analytics.AnalyticsSetup;

import app.util.ErrorLogger;

import app.organisation.OrganisationRequest;

import kotlin.jvm.internal.Intrinsics;

/**
 * Handles all deep link routing logic.
 */
public class DeepLinkRouter {

    private final Context context;
    private final Activity activity;
    private final IntentNavigator intentFactory;
    private final SharedPreferenceData prefs;
    private final IdeeDatabaseHelper cardRepository;
    private final OrganisationRequest navigator;
    private final AuthPresenter ssoLauncher;
    private final AuthView listener;
    /**
     * Replaced by loadCardsByCid or loadCardsByCtid; only the card123 branch reads it, checking
     * its size and passing its first element to the dashboard.
     */
    private ArrayList<Card> cards = new ArrayList<>();
    /**
     * Set from the constructor's deviceId and passed as the device id when the create-card path
     * opens the organisation search.
     */
    private String instanceId = "";
    /**
     * Written in the expired-invitation branch and read by showPendingMessage about a second
     * later, so it must be set before that callback runs.
     */
    private String pendingMessage = "";

    /**
     * The context is cast to Activity, so a non-Activity Context throws ClassCastException here;
     * the activity is needed later by startActivityAndFinish and by analytics setup.
     */
    public DeepLinkRouter(Context context, String deviceId, IntentNavigator intentFactory,
                          AuthView authListener) {
        this.context = context;
        this.intentFactory = intentFactory;
        this.activity = (Activity) context;
        this.prefs = new SharedPreferenceData();
        this.cardRepository = IdeeDatabaseHelper.getInstance(context);
        this.navigator = new OrganisationRequest();
        this.ssoLauncher = new AuthPresenter();
        this.listener = authListener;
        this.instanceId = deviceId;
    }

    /**
     * Throws IllegalArgumentException when the Intent has no data Uri and NullPointerException
     * when the Uri has no scheme. Any other scheme is ignored without error. Only a non-null
     * result of resolveDeepLink is started, because many branches navigate by themselves and
     * return null.
     */
    public void handleIntent(Intent intent) throws Exception {
        Uri deepLinkUri = intent.getData();
        if (deepLinkUri == null) {
            throw new IllegalArgumentException("Uri cannot be null");
        }
        Intent targetIntent = null;
        String scheme = deepLinkUri.getScheme();
        Objects.requireNonNull(scheme);
        if (Intrinsics.areEqual(scheme.toLowerCase(), "id123")) {
            // When the stored lock value matches, the tutorial is marked as shown on the shared
            // AppState before any routing takes place.
            if (prefs.getString(context, "KEY_IS_LOCKED").equalsIgnoreCase("IS_LOCKED")) {
                AppState.getSharedInstance().setTutorialShown(true);
            }
            targetIntent = resolveDeepLink(deepLinkUri);
        }
        if (targetIntent != null) {
            context.startActivity(targetIntent);
        }
    }

    /**
     * Host and path are both required, and a null throws NullPointerException. Returns an Intent
     * for the caller to start, or null when the branch already navigated, only showed a toast, or
     * matched nothing. An unrecognised host falls through to the final null.
     */
    private Intent resolveDeepLink(Uri deepLinkUri) throws Exception {
        String authority = deepLinkUri.getHost();
        Objects.requireNonNull(authority);
        final String authorityLower = authority.toLowerCase();
        String path = deepLinkUri.getPath();
        Objects.requireNonNull(path);
        final String pathLower = path.toLowerCase();

        if (authorityLower.equalsIgnoreCase("otp123")) {
            String action = deepLinkUri.getQueryParameter("action");
            // A missing action parameter throws NullPointerException out of handleIntent; an
            // unrecognised action falls through to the final null.
            Objects.requireNonNull(action);
            if (action.equalsIgnoreCase("restore") || action.equalsIgnoreCase("register")) {
                // A non-empty SUCCESS_DASHBOARD value marks an already set-up user. For that user,
                // only an email identifier with a stored, non-empty CURRENT_REGION reaches email
                // verification; every other case shows the already-logged-in toast and returns
                // null.
                if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                    if (prefs.contains("CURRENT_REGION", context)
                            && !prefs.getString(context, "CURRENT_REGION").isEmpty()) {
                        String identifierType = deepLinkUri.getQueryParameter("identifiertype");
                        Objects.requireNonNull(identifierType);
                        if (identifierType.equalsIgnoreCase("email")) {
                            return intentFactory.createNoHistoryIntent(context, deepLinkUri,
                                    EmailVerifyCodeActivity.class);
                        }
                    }
                    AppUtils.showToast(context.getResources().getString(
                            R.string.your_are_already_logged_in), context, false);
                } else {
                    // For a user without the dashboard flag, email goes to email verification and
                    // phone goes to phone verification. Any other identifiertype reaches the final
                    // null with no screen and no toast. The parameter is read again for each test
                    // and yields the same value.
                    String identifierType2 = deepLinkUri.getQueryParameter("identifiertype");
                    Objects.requireNonNull(identifierType2);
                    if (identifierType2.equalsIgnoreCase("email")) {
                        return intentFactory.createNoHistoryIntent(context, deepLinkUri,
                                EmailVerifyCodeActivity.class);
                    }
                    String identifierType3 = deepLinkUri.getQueryParameter("identifiertype");
                    Objects.requireNonNull(identifierType3);
                    if (identifierType3.equalsIgnoreCase("phone")) {
                        return intentFactory.createNoHistoryIntent(context, deepLinkUri,
                                PhoneVerifyCodeActivity.class);
                    }
                }
            } else if (action.equalsIgnoreCase("add-credential")
                    || action.equalsIgnoreCase("unlink-credential")) {
                // A set-up user is sent to phone verification. Anyone else gets the unauthorized
                // toast and is returned the welcome screen. The unlink-device and unlink-card
                // branch below uses the same gate but targets email verification.
                if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                    return intentFactory.createNoHistoryIntent(context, deepLinkUri,
                            PhoneVerifyCodeActivity.class);
                }
                AppUtils.showToast(context.getResources().getString(
                        R.string.sorry_unauthorized_access_perform_this_action), context, true);
                return intentFactory.createNoHistoryIntent(context, deepLinkUri,
                        WelcomeAddIdCard.class);
            } else if (action.equalsIgnoreCase("unlink-device")
                    || action.equalsIgnoreCase("unlink-card")) {
                if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                    return intentFactory.createNoHistoryIntent(context, deepLinkUri,
                            EmailVerifyCodeActivity.class);
                }
                AppUtils.showToast(context.getResources().getString(
                        R.string.sorry_unauthorized_access_perform_this_action), context, true);
                return intentFactory.createNoHistoryIntent(context, deepLinkUri,
                        WelcomeAddIdCard.class);
            } else if (action.equalsIgnoreCase("update-credential")) {
                if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                    // The OTP values are saved before the clear-top dashboard Intent is built, so
                    // they are already in preferences when handleIntent starts the dashboard.
                    storeOtpEmails();
                    return intentFactory.createClearTopIntent(context, deepLinkUri,
                            DashboardNativeActivity.class);
                }
                AppUtils.showToast(context.getResources().getString(
                        R.string.sorry_unauthorized_access_perform_this_action), context, true);
                return intentFactory.createNoHistoryIntent(context, deepLinkUri,
                        WelcomeAddIdCard.class);
            }
        } else if (authorityLower.equalsIgnoreCase("profile123")) {
            // Same gate as the credential actions: a set-up user gets the dashboard with
            // clear-top, and anyone else gets the unauthorized toast and the welcome screen.
            if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                return intentFactory.createClearTopIntent(context, deepLinkUri,
                        DashboardNativeActivity.class);
            }
            AppUtils.showToast(context.getResources().getString(
                    R.string.sorry_unauthorized_access_perform_this_action), context, true);
            return intentFactory.createNoHistoryIntent(context, deepLinkUri,
                    WelcomeAddIdCard.class);
        } else if (authorityLower.equalsIgnoreCase("search123")) {
            // These values come from AppUtils.getQueryParam with the context, not from
            // deepLinkUri. They are captured once here and reused by both organisation-search
            // calls below.
            final String incomingIid = AppUtils.getQueryParam(context, "iid");
            final String incomingCtid1 = AppUtils.getQueryParam(context, "ctid");
            final String resolvedRegion;
            String incomingToken = AppUtils.getQueryParam(context, "token");
            String resolvedRegion2 = "";
            // If the token cannot be read, the exception is swallowed and the region stays empty.
            // Only a non-empty region claim overwrites CURRENT_REGION.
            try {
                resolvedRegion2 = new JwtHelper().getClaim(incomingToken, "region");
            } catch (Exception e) {
            }
            // Both arms assign the same value to the final resolvedRegion; the condition only
            // decides whether that value is also persisted.
            if (!resolvedRegion2.equals("")) {
                resolvedRegion = resolvedRegion2;
                prefs.putString(context, "CURRENT_REGION", resolvedRegion);
            } else {
                resolvedRegion = resolvedRegion2;
            }
            // /institute opens the organisation search with the incoming token and a freshly read
            // device id. The branch then reaches the final null, so handleIntent starts nothing
            // itself.
            if (pathLower.equalsIgnoreCase("/institute")) {
                openUnionIdFlow(context, "unionid123", AppUtils.getAppVersionString(context, false),
                        context.getResources().getString(R.string.app_type),
                        AppUtils.getQueryParam(context, "token"),
                        new DeviceIdProvider().getDeviceId(context),
                        incomingIid, incomingCtid1);
            } else if (!pathLower.equalsIgnoreCase("/institution/create-card")) {
                // /institutes returns a dashboard Intent with search parameters only when type is
                // non-empty; an empty type or any other path returns null. Example: type=2 is
                // labelled "high school", and type=4 passes a null label.
                if (pathLower.equalsIgnoreCase("/institutes")) {
                    String typeParam = AppUtils.getQueryParam(context, "type");
                    if (!typeParam.isEmpty()) {
                        return intentFactory.openActivityWithMap(
                                context, DashboardNativeActivity.class, new Bundle(),
                                IntentNavigator.buildInstituteParams(
                                        typeParam, describeInstituteType(typeParam),
                                        AppUtils.getQueryParam(context, "search-name"),
                                        "", "", "",
                                        AppUtils.getQueryParam(context, "zip"),
                                        AppUtils.getQueryParam(context, "radius"),
                                        AppUtils.getCountryCode(context),
                                        AppUtils.getCountryCode(context), null),
                                deepLinkUri);
                    }
                }
            } else {
                // Invite parameters are saved before the token is checked. A parse failure is only
                // logged, so routing continues.
                try {
                    saveInviteParams(deepLinkUri);
                } catch (Exception e2) {
                    ErrorLogger.log(e2);
                }
                // A missing or empty token is accepted, as is a token that the helper reports as
                // unexpired. A user without the dashboard flag, or whose stored regions lack the
                // resolved region, goes into the organisation search with an empty token and the
                // stored instanceId; otherwise the dashboard opens directly.
                if (AppUtils.isNullOrEmpty(incomingToken)
                        || !new JwtHelper().isTokenExpired(incomingToken)) {
                    if (prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()
                            || !cardRepository.getUserRegions().contains(resolvedRegion)) {
                        openUnionIdFlow(context, "unionid123",
                                AppUtils.getAppVersionString(context, false),
                                context.getResources().getString(R.string.app_type),
                                "", instanceId, incomingIid, incomingCtid1);
                    } else {
                        // openActivity starts the screen itself, so this path still ends at the
                        // final null return.
                        intentFactory.openActivity(context, DashboardNativeActivity.class,
                                new Bundle(), null, null, null, null, null, deepLinkUri);
                    }
                } else {
                    // An undecodable invitation token is reported as invalid rather than expired
                    try {
                        // The boolean from isExpired, with a leeway of 10 seconds, is discarded.
                        // Only whether decoding throws decides which message is stored.
                        new JWT(incomingToken).isExpired(10L);
                        pendingMessage = context.getString(R.string.card_invitation_expired_link);
                    } catch (Exception e3) {
                        ErrorLogger.log(e3);
                        pendingMessage = context.getString(R.string.card_invitation_invalid_link);
                    }
                    // The current activity is finished and replaced by the dashboard for a set-up
                    // user, or by the welcome screen otherwise.
                    if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                        AppUtils.startActivityAndFinish(activity, DashboardNativeActivity.class,
                                new Bundle(), true);
                    } else {
                        AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard.class,
                                null, true);
                    }
                    // The Handler is bound to the current thread's Looper, so the toast is posted
                    // one second after the activity switch and reads pendingMessage only when it
                    // runs.
                    new Handler().postDelayed(() -> showPendingMessage(), 1000L);
                }
            }
        } else if (authorityLower.equalsIgnoreCase("card123")) {
            // A ctid takes precedence; cid is tried only when ctid is null or empty.
            if (!AppUtils.isNullOrEmpty(AppUtils.getQueryParam(context, "ctid"))) {
                // Loading replaces cards. When cards are found, the dashboard flag returns a
                // dashboard Intent with the first card, while the tutorial flag alone finishes
                // into the welcome screen.
                loadCardsByCtid(AppUtils.getQueryParam(context, "ctid"));
                if (cards.size() != 0) {
                    if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                        return intentFactory.openActivityWithCard(context,
                                DashboardNativeActivity.class, new Bundle(), cards.get(0),
                                false, deepLinkUri);
                    } else if (!prefs.getString(context, "SUCCESS_TUTORIAL").isEmpty()) {
                        AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard.class,
                                null, true);
                        return null;
                    }
                } else if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                    // With no matching card, a set-up user is sent to the dashboard, and analytics
                    // are initialized before the logged-in state property is set.
                    AppUtils.startActivityAndFinish(activity, DashboardNativeActivity.class,
                            null, true);
                    AnalyticsSetup.initialize(this.activity, this.prefs);
                    Analytics.setProperty(Analytics.appLaunchedEvent, "state", "User Already Logged in");
                    return null;
                } else if (!prefs.getString(context, "SUCCESS_TUTORIAL").isEmpty()) {
                    AppUtils.showToast(context.getResources().getString(
                            R.string.you_must_have_logged_in), context, true);
                    AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard.class,
                            null, true);
                    return null;
                }
                // Reached whenever neither flag is set, whatever the card count. The property is
                // set and control reaches the final null.
                Analytics.setProperty(Analytics.appLaunchedEvent, "state", "New Installation");
            } else if (!AppUtils.isNullOrEmpty(AppUtils.getQueryParam(context, "cid"))) {
                // The cid path mirrors the ctid path. The one difference is that a found card with
                // the dashboard flag returns a plain clear-top dashboard Intent with no card
                // attached.
                loadCardsByCid(AppUtils.getQueryParam(context, "cid"));
                if (cards.size() != 0) {
                    if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                        return intentFactory.createClearTopIntent(context, deepLinkUri,
                                DashboardNativeActivity.class);
                    } else if (!prefs.getString(context, "SUCCESS_TUTORIAL").isEmpty()) {
                        AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard.class,
                                null, true);
                        return null;
                    }
                } else if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                    AppUtils.startActivityAndFinish(activity, DashboardNativeActivity.class,
                            null, true);
                    AnalyticsSetup.initialize(this.activity, this.prefs);
                    Analytics.setProperty(Analytics.appLaunchedEvent, "state", "User Already Logged in");
                    return null;
                } else if (!prefs.getString(context, "SUCCESS_TUTORIAL").isEmpty()) {
                    AppUtils.showToast(context.getResources().getString(
                            R.string.you_must_have_logged_in), context, true);
                    AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard.class,
                            null, true);
                    return null;
                }
                Analytics.setProperty(Analytics.appLaunchedEvent, "state", "New Installation");
            }
        } else if (authorityLower.equalsIgnoreCase("sso")) {
            // If reading the region claim throws, the exception is logged and incomingRegion stays
            // empty, so CURRENT_REGION is left unchanged. A differing region sets exitRequested
            // before the stored region is overwritten, so the comparison uses the old value.
            String incomingRegion = "";
            try {
                JwtHelper jwtHelper = new JwtHelper();
                String jwtToken = AppUtils.getQueryParam(this.activity, "token");
                incomingRegion = jwtHelper.getClaim(jwtToken, "region");
                if (!Objects.equals(prefs.getString(context, "CURRENT_REGION"), incomingRegion)) {
                    AppState sharedInstance = AppState.getSharedInstance();
                    Objects.requireNonNull(sharedInstance);
                    sharedInstance.setExitRequested(true);
                }
            } catch (Exception e4) {
                ErrorLogger.log(e4);
            }
            if (!incomingRegion.equals("")) {
                prefs.putString(context, "CURRENT_REGION", incomingRegion);
            }
            // Everything below needs a non-empty token; without one the branch ends at the final
            // null.
            if (!AppUtils.isNullOrEmpty(AppUtils.getQueryParam(context, "token"))) {
                DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
                // A user without the dashboard flag is auto-registered, with the token's iid claim
                // as the institute id. The token is then also kept under
                // SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL.
                if (prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                    autoRegisterUser(context, Build.MODEL,
                            context.getResources().getString(R.string.app_type),
                            Build.MANUFACTURER,
                            AppUtils.getQueryParam(context, "token"),
                            "sso",
                            context.getResources().getString(R.string.app_type),
                            "unionid123",
                            AppUtils.getAppVersionString(context, false),
                            new JwtHelper().getClaim(AppUtils.getQueryParam(context, "token"), "iid"),
                            deviceIdProvider.getDeviceId(context));
                    prefs.putString(context, "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL",
                            AppUtils.getQueryParam(context, "token"));
                } else {
                    // A set-up user gets the dashboard unless exit was requested and the incoming
                    // region is missing from the user's stored regions; only then is the user
                    // auto-registered. Example: stored region A, token region B and user regions
                    // {A} lead to registration; user regions {A, B} lead to the dashboard.
                    AppState sharedInstance2 = AppState.getSharedInstance();
                    Objects.requireNonNull(sharedInstance2);
                    if (!sharedInstance2.isExitRequested()
                            || cardRepository.getUserRegions().contains(incomingRegion)) {
                        return intentFactory.createClearTopIntent(context, deepLinkUri,
                                DashboardNativeActivity.class);
                    }
                    autoRegisterUser(context, Build.MODEL,
                            context.getResources().getString(R.string.app_type),
                            Build.MANUFACTURER,
                            AppUtils.getQueryParam(context, "token"),
                            "sso",
                            context.getResources().getString(R.string.app_type),
                            "unionid123",
                            AppUtils.getAppVersionString(context, false),
                            new JwtHelper().getClaim(AppUtils.getQueryParam(context, "token"), "iid"),
                            deviceIdProvider.getDeviceId(context));
                    prefs.putString(context, "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL",
                            AppUtils.getQueryParam(context, "token"));
                }
            }
        }
        return null;
    }

    /**
     * Adds the stored CURRENT_REGION, read at call time so it includes a region just written by
     * the sso branch. Passes deviceId ahead of instituteId, in the presenter's argument order.
     */
    private void autoRegisterUser(Context ctx, String deviceModel, String deviceName,
                                  String manufacturer, String token, String registrationDomain,
                                  String appName, String appType, String appVersion,
                                  String instituteId, String deviceId) {
        ssoLauncher.autoRegisterWithEmail(
                ctx, deviceModel, deviceName, manufacturer, token, registrationDomain,
                appName, appType, appVersion, deviceId, instituteId, listener,
                prefs.getString(ctx, "CURRENT_REGION"));
    }

    private void loadCardsByCid(String cid) {
        // Replaces the whole list with the repository rows for this card id.
        cards = cardRepository.getCardById(cid);
    }

    private void loadCardsByCtid(String ctid) {
        // Replaces the whole list with the repository rows for this temporary card id.
        cards = cardRepository.getCardByTempId(ctid);
    }

    /**
     * The same otp value is stored under OLD_EMAIL_ID_OTP when old-email is present and under
     * NEW_EMAIL_ID_OTP when new-email is present; one link can write both. Any exception is
     * logged, and the caller still returns the dashboard Intent.
     */
    private void storeOtpEmails() {
        try {
            if (AppUtils.getQueryParam(context, "old-email") != null) {
                prefs.putString(context, "OLD_EMAIL_ID_OTP", AppUtils.getQueryParam(context, "otp"));
            }
            if (AppUtils.getQueryParam(context, "new-email") != null) {
                prefs.putString(context, "NEW_EMAIL_ID_OTP", AppUtils.getQueryParam(context, "otp"));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // Collects the query parameters that follow the iid value
    private void saveInviteParams(Uri uri) throws Exception {
        String encodedQuery = uri.getEncodedQuery();
        Objects.requireNonNull(encodedQuery);
        // String.split treats the iid value plus "&" as a regular expression. Everything after the
        // first match becomes the extra parameters. Example: iid=7&a=1&b=x%20y splits into "iid="
        // and "a=1&b=x%20y".
        String[] split = encodedQuery.split(
                AppUtils.getQueryParam(context, "iid") + "&");
        // When iid is the last parameter there is no second element and this index throws; the
        // caller logs that exception.
        String[] firstPart = split[1].split("&");
        HashMap<String, String> paramMap = new HashMap<>();
        for (String pair : firstPart) {
            String[] keyValue = pair.split("=");
            // Values are URL-decoded as UTF-8, but keys are not. A pair without "=" throws, and a
            // repeated key keeps its last value. Example: the split above yields {a=1, b=x y}.
            paramMap.put(keyValue[0], URLDecoder.decode(keyValue[1], "utf-8"));
        }
        // The parsed map replaces the attribute map held by the shared AppState singleton.
        AppState.getSharedInstance().setAttributeMap(paramMap);
    }

    /**
     * Type codes 1, 2, 3 and 5 map to labels. Any other value, including 4, returns null, which
     * the caller passes on as the description.
     */
    private String describeInstituteType(String type) {
        if (type.equalsIgnoreCase("1")) return "university";
        if (type.equalsIgnoreCase("2")) return "high school";
        if (type.equalsIgnoreCase("3")) return "business";
        if (type.equalsIgnoreCase("5")) return "membership";
        return null;
    }

    /**
     * Runs from the delayed Handler callback and shows whatever pendingMessage holds at that
     * moment.
     */
    private void showPendingMessage() {
        AppUtils.showToast(pendingMessage, context, true);
    }

    /**
     * CURRENT_REGION is the default region, but a stored SEARCH_ORGANIZATION_REGION wins and is
     * removed, so it applies to one search only. With neither key the region is empty. Example:
     * CURRENT_REGION=A and SEARCH_ORGANIZATION_REGION=B sends B and leaves only A stored.
     */
    private void openUnionIdFlow(Context ctx, String registrationDomain, String appVersion,
                                 String appType, String token, String deviceId, String iid,
                                 String ctid) {
        String region = "";
        if (prefs.contains("CURRENT_REGION", ctx)) {
            region = prefs.getString(ctx, "CURRENT_REGION");
        }
        if (prefs.contains("SEARCH_ORGANIZATION_REGION", ctx)) {
            region = prefs.getString(ctx, "SEARCH_ORGANIZATION_REGION");
            prefs.remove(ctx, "SEARCH_ORGANIZATION_REGION");
        }
        // Passes the same listener that autoRegisterUser gives to AuthPresenter, so both flows
        // report to the AuthView supplied at construction.
        navigator.searchOrganisation(ctx, registrationDomain, appVersion, appType, token, deviceId,
                iid, ctid, listener, region, false);
    }
}
