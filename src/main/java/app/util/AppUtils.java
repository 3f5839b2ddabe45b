/*
 * Gathers static helpers that screens call directly; state shared between calls lives in
 * SharedPreferenceData, the IdeeDatabaseHelper singleton, the files and cache directories and the
 * static coordinates array. Region lookups read the stored region catalogue, fall back to the
 * first stored region with domains, then to the global base URL. Screen openers cast the Context
 * to Activity or FragmentActivity and route through the private start, show and openCardStep
 * helpers, which add extras, back-stack entries and transitions. Sign-out removes the listed
 * preference keys and tables, deletes the kept photo and refreshes the widgets before starting the
 * welcome screen in a new task.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dorbedex.dorbedex.BaseActivity2;
import com.dorbedex.dorbedex.Id123Application;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import api.regions.Region;
import app.account.Card;
import app.account.SharedPreferenceData;
import app.card.issue.CardResult;
import app.database.IdeeDatabaseHelper;
import app.model.Organization;
import auth.verify.VerifyData;
import io.id123.unionid.R;
import timber.log.Timber;

/**
 * The app's static helpers: regional base URLs, session end, screen and fragment openers,
 * keyboard, snackbar, toast and accessibility helpers, bitmaps and small formatting. Screens are
 * started by class name so this class does not depend on the screens that use it.
 */
public final class AppUtils {
    /**
     * A wrong or renamed name only shows at run time: startActivity throws
     * ActivityNotFoundException, while startWidgetsService logs and swallows its failure.
     */
    private static final String WELCOME = "com.dorbedex.dorbedex.WelcomeAddIdCard";
    private static final String DASHBOARD = "com.dorbedex.dorbedex.DashboardNativeActivity";
    private static final String PASS_CODE = "com.dorbedex.dorbedex.PassCodeActivity";
    private static final String WIDGETS_SERVICE = "com.obrora.WidgetsService";
    /**
     * The single kept photo in the files directory: saveBitmapAsJpeg overwrites it, while
     * resetFilesDir and clearSession delete it.
     */
    private static final String PHOTO_FILE = "Image.jpg";
    // Preferences that make up a signed-in session; DBPassPhrase and the app-wide settings stay.
    private static final String[] SESSION_KEYS = {"SUCCESS_DASHBOARD", "USER_TOKEN", "DEVICE_TOKEN", "AUTH_TOKEN",
            "EMAIL_ID", "EMAIL_ID_DASHBOARD", "ALTERNATE_EMAILS", "USER_FIRST_NAME", "USER_LAST_NAME", "USER_FULL_NAME",
            "USER_PROFILE_PHOTO", "USER_PROFILE_THUMB_PHOTO", "PHONE_NUMBER", "COUNTRY_NAME", "COUNTRY_ALPHABETIC_CODE",
            "COUNTRY_PHONE_CODE", "COUNTRY_PHONE_MINIMUM_DIGITS", "DEFAULT_REGION", "CURRENT_REGION", "USER_REGION_LIST",
            "KEY_IS_LOCKED", "PASS_CODE", "PASS_CODE_FAILURES", "CARD_LAST_SYNCED", "DEVICE_NOTIFICATION_TOKEN", "NEW_CARD_INVITATION_COUNT",
            "MIGRATED_INFO", "CARD_ID", "CARD_ID_FOR_ACTIVATE_CARD", "SSO_API_TOKEN", "SSO_TEMPLATE_ID", "SSO_INSTITUTE_ID",
            "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL", "STATE_VALUE", "ID_CARD_WIDGETS_CARD_ID", "ID_CARD_WIDGETS_BARCODE"};
    private static final String[] USER_TABLES = {"iDeeDashboardCardInfo", "iDeeDashboardCardFieldsJsonInfo",
            "iDeeDashboardDeviceInfo", "iDeeDashboardUserInfo", "iDeeDashboardNotificationInfo",
            "iDeeDashboardCardInvitationInfo", "iDeeDashboardCardImageRectangleLogoCache", "iDeeDashboardCardImageLogoCache",
            "iDeeDashboardCardImageCache", "iDeeDashboardBarCodeImageCache", "iDeeSSODetails"};
    /**
     * These tables are emptied row by row for one region by logoutRegion through deleteByRegion;
     * the other USER_TABLES entries are left as they are on a one-region sign-out.
     */
    private static final String[] REGION_TABLES = {"iDeeDashboardCardInfo", "iDeeDashboardCardFieldsJsonInfo",
            "iDeeDashboardDeviceInfo", "iDeeDashboardUserInfo", "iDeeDashboardNotificationInfo"};

    /** Latitude and longitude of the last location fix, written by the screens that read one. */
    public static Double[] coordinates = new Double[2];

    private AppUtils() {
    }

    // ---- text -------------------------------------------------------------------------------

    /** Null, empty and the literal text "null" (as String.valueOf makes of null) count as empty. */
    public static boolean isNullOrEmpty(String value) {
        // equalsIgnoreCase also makes "NULL" and "Null" count as empty, while whitespace-only text
        // such as " " does not.
        return value == null || value.isEmpty() || value.equalsIgnoreCase("null");
    }

    public static boolean isEmpty(String value) { return isNullOrEmpty(value); }

    public static boolean isEmptyString(String value) { return isNullOrEmpty(value); }

    public static boolean isEmptyValue(String value) { return isNullOrEmpty(value); }

    public static boolean isValidEmail(Context context, String email) {
        // isNullOrEmpty runs first, so trim never sees null; trimming lets an address with spaces
        // around it still match.
        return !isNullOrEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static String capitalizeWords(String text) {
        return TextCapitalizer.capitalizeWords(text);
    }

    public static String normalizeText(String text) {
        // Maps null to "" so callers can chain string methods; spaces inside the text are kept.
        return text == null ? "" : text.trim();
    }

    /** URL-safe Base64 of the UTF-8 bytes, for user details passed as one query value. */
    public static String encodeBase64Utf8(String text) {
        // URL_SAFE uses - and _ instead of + and /, and NO_WRAP leaves out line breaks; = padding
        // is still added, so "hi" becomes "aGk=".
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String encode(String text) { return encodeBase64Utf8(text); }

    /** The main app has no sub-app name. */
    public static boolean isMainApp(String subApp) {
        return isNullOrEmpty(subApp);
    }

    public static String getProductKey() {
        return Build.PRODUCT;
    }

    /** Manufacturer and model, e.g. "Google Pixel 7"; the manufacturer is not repeated. */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // The comparison ignores case so a maker is not written twice: maker "acme" with model
        // "Acme X1" keeps "Acme X1", while model "X1" gives "acme X1".
        String name = model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT)) ? model : manufacturer + " " + model;
        name = name.trim();
        // Empty text is returned as it is, which avoids charAt(0) on an empty string; otherwise
        // "acme X1" becomes "Acme X1".
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public static String[] getGenderOptions() {
        return new String[]{"Male", "Female", "Other"};
    }

    /** The institution types a request to add an institution can name. */
    public static String[] getInstitutionTypes(Context context) {
        return new String[]{"University/College", "School (Pre K-12)", "Business", "Membership"};
    }

    public static String[] getRegionNames(Context context) { return getInstitutionTypes(context); }

    // ---- regions and URLs -------------------------------------------------------------------

    /** A region chosen for a pending login (CURRENT_REGION) wins over the user's DEFAULT_REGION. */
    public static String getCurrentOrDefaultRegion(Context context) {
        SharedPreferenceData prefs = new SharedPreferenceData();
        String current = prefs.getString(context, "CURRENT_REGION");
        // An empty or "null" CURRENT_REGION falls through to DEFAULT_REGION, which may be empty
        // too; switchRegion removes CURRENT_REGION so the default applies again.
        return isNullOrEmpty(current) ? prefs.getString(context, "DEFAULT_REGION") : current;
    }

    public static String getRegion(Context context) { return getCurrentOrDefaultRegion(context); }

    public static String getApiBaseUrl(Context context) {
        return getApiBaseUrl(context, getCurrentOrDefaultRegion(context));
    }

    /**
     * The API domain stored for the region in the catalogue from v02/regions. Without one, the
     * first stored region's domain is used, and with no catalogue at all the global base.
     */
    public static String getApiBaseUrl(Context context, String region) {
        Region found = findRegion(context, region);
        // A region without domains, or with an empty api value, leads to the global base instead
        // of a null URL.
        String api = found == null || found.getDomains() == null ? null : found.getDomains().getApi();
        if (isNullOrEmpty(api)) {
            return app.region.RegionApi.globalBaseUrl();
        }
        // A trailing slash is added when missing so relative paths can be appended; a domain that
        // already ends with one is unchanged.
        return api.endsWith("/") ? api : api + "/";
    }

    public static String getApiBaseUrlForRegion(Context context, String region) { return getApiBaseUrl(context, region); }

    /** The web domain of the current region, or "" before any region is stored. */
    public static String getRegionBaseUrl() {
        Context context = Id123Application.Companion.getContext();
        Region found = findRegion(context, getCurrentOrDefaultRegion(context));
        // Reads the context held by the application object, so no context argument is needed; an
        // empty or "null" web value gives "".
        String web = found == null ? null : found.getDomains().getWeb();
        return isNullOrEmpty(web) ? "" : web;
    }

    /**
     * Looks the abbreviation up first. When that finds nothing or a region without domains, the
     * first stored region that has domains is returned; if none has any, the lookup result itself
     * comes back, which may be null. Database errors are logged and give null, which getApiBaseUrl
     * turns into the global base.
     */
    private static Region findRegion(Context context, String region) {
        try {
            IdeeDatabaseHelper db = IdeeDatabaseHelper.getInstance(context);
            Region found = db.getRegionByAbbr(region);
            if (found == null || found.getDomains() == null) {
                for (Region stored : db.getRegions()) {
                    if (stored.getDomains() != null) {
                        return stored;
                    }
                }
            }
            return found;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /** Parameters appended to the app's web pages: "&device-type=android&app-version=…". */
    public static String buildQueryParams() {
        // Begins with & so it can be appended to a URL that already has a query; only the version
        // name is sent, without the code.
        return "&device-type=android&app-version=" + getAppVersionString(Id123Application.Companion.getContext(), false);
    }

    public static String getCommonUrlParams() { return buildQueryParams(); }

    public static String getUrlSuffix() { return buildQueryParams(); }

    /** A query parameter of the deep link the activity was started with, or null. */
    public static String getQueryParam(Context context, String key) {
        // A non-Activity context has no launching intent, so it gives null, and so does a launch
        // without data or without the key.
        if (!(context instanceof Activity)) {
            return null;
        }
        Uri data = ((Activity) context).getIntent().getData();
        return data == null ? null : data.getQueryParameter(key);
    }

    // ---- app and device ---------------------------------------------------------------------

    /** The version name, with the version code in brackets when asked, e.g. "1.2.3 (120)". */
    public static String getAppVersionString(Context context, boolean withCode) {
        try {
            // Flags 0 asks only for the basic package info; a lookup failure is logged and gives
            // "", and a missing versionName gives an empty name.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String name = info.versionName == null ? "" : info.versionName;
            return withCode ? name + " (" + info.versionCode + ")" : name;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return "";
        }
    }

    public static String getVersionCodeName(Context context, boolean withCode) { return getAppVersionString(context, withCode); }

    public static String getUserUid(Context context, boolean withCode) { return getAppVersionString(context, withCode); }

    /** When this version was installed or last updated, in epoch milliseconds. */
    public static long getAppVersionTimestamp(Context context) {
        try {
            // Gives 0 on failure, which reads as the epoch to anything comparing timestamps.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return 0;
        }
    }

    /** Counts this launch in COUNTER and stamps it; LAST_LAUNCH keeps the first day counted. */
    public static int getLaunchCounterValue(SharedPreferenceData prefs, Context context) {
        // The stored count goes up by one per call, so a stored 4 makes this launch 5, which is
        // saved and returned. LAST_LAUNCH is written once as yyyy-MM-dd with the US locale, which
        // keeps its digits ASCII, while the millisecond timestamp is refreshed on every call.
        int launches = prefs.getInteger(context, "COUNTER") + 1;
        prefs.putInt(context, "COUNTER", launches);
        if (isNullOrEmpty(prefs.getString(context, "LAST_LAUNCH"))) {
            prefs.putString(context, "LAST_LAUNCH", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        }
        prefs.putString(context, "LAST_LAUNCH_DATE_TIMESTAMP", String.valueOf(System.currentTimeMillis()));
        return launches;
    }

    public static boolean isNetworkConnected(Context context) {
        // No ConnectivityManager or no active network gives false; a connected network is not
        // proof that any server can be reached.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) { return isNetworkConnected(context); }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts, so location with only the network provider on still reports
        // enabled.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Asks the user to turn location services on, with a button to the system settings. */
    public static void showLocationSettings(Context context) {
        // Needs an Activity context to show the dialog; the Settings button starts the system
        // location settings screen, and Cancel just dismisses it.
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.enable_location_services))
                .setPositiveButton(context.getString(R.string.settings), (dialog, which) ->
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(context.getString(R.string.cancel), null)
                .show();
    }

    public static void showLocationSettingsDialog(Context context) { showLocationSettings(context); }

    public static boolean isTablet(Context context) {
        // The size bits are masked out of screenLayout; both LARGE and XLARGE pass, since XLARGE
        // is the larger constant.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Narrower than 360 dp. */
    public static boolean isSmallScreen(Context context) {
        // screenWidthDp is the width in the current orientation, so the same phone can be small in
        // portrait and not in landscape.
        return context.getResources().getConfiguration().screenWidthDp < 360;
    }

    /** True while a screen reader (touch exploration) is on. */
    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both the service and touch exploration must be on, so an accessibility service without
        // touch exploration reports false.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    public static boolean isDarkModeEnabled(Context context) {
        // Only the night bits of uiMode are compared; NIGHT_NO and NIGHT_UNDEFINED both give
        // false.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Dark mode as chosen in settings: DARK_MODE on or off, or the system's when DARK_MODE_SYSTEM_DEFAULT is set or never chosen. */
    public static void applyDarkModeSetting(SharedPreferenceData prefs, Context context) {
        // Only an explicit stored false under DARK_MODE_SYSTEM_DEFAULT lets DARK_MODE decide; a
        // missing key or true follows the system. Changing the default night mode recreates
        // started AppCompat activities.
        if (prefs.contains("DARK_MODE_SYSTEM_DEFAULT", context) && !prefs.getBoolean(context, "DARK_MODE_SYSTEM_DEFAULT")) {
            AppCompatDelegate.setDefaultNightMode(prefs.getBoolean(context, "DARK_MODE")
                    ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    public static void applyDarkMode(SharedPreferenceData prefs, Context context) { applyDarkModeSetting(prefs, context); }

    public static void applyAppSettings(Context context, SharedPreferenceData prefs) { applyDarkModeSetting(prefs, context); }

    public static void onActivityReady(Activity activity) { applyDarkModeSetting(new SharedPreferenceData(), activity); }

    public static void registerMonitor(Application.ActivityLifecycleCallbacks monitor, Activity activity) {
        // Registered on the Application, so the monitor receives the lifecycle events of every
        // activity from now on, not just this one.
        activity.getApplication().registerActivityLifecycleCallbacks(monitor);
    }

    /** Resources that resolve in the given language (a card design's), not the app's. */
    public static Resources createLocalizedResources(Context context, String language) {
        if (isNullOrEmpty(language)) {
            return context.getResources();
        }
        // The configuration is copied so the context's shared Resources stay unchanged; "_"
        // becomes "-" so a tag such as "en_US" parses as "en-US". An empty or "null" language
        // gives the context's own resources.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(language.replace('_', '-')));
        return context.createConfigurationContext(configuration).getResources();
    }

    public static int dpToPx(Context context, int dp) {
        // applyDimension gives a float that is rounded to the nearest pixel; 10 dp at density 2.75
        // is 27.5 and rounds to 28.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int dpToPx(int dp, Context context) { return dpToPx(context, dp); }

    public static int dpToPxInt(Context context, int dp) { return dpToPx(context, dp); }

    public static int dpToPxTyped(Context context, float dp) { return convertDpToPx(context, dp); }

    public static int convertDpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static float pxToSp(float px, Context context) {
        // scaledDensity includes the user's font scale: 30 px at density 2 with font scale 1.5
        // (scaledDensity 3) gives 10 sp.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /** The device's country as an upper-case ISO code, from the SIM or network, else the locale. */
    public static String getCountryCode(Context context) {
        // Tries the SIM, then the network, then the default locale, and gives "" when all are
        // empty. The codes are upper-cased with Locale.ROOT so the device language cannot change
        // the letters.
        String code = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            code = telephony.getSimCountryIso();
            if (isNullOrEmpty(code)) {
                code = telephony.getNetworkCountryIso();
            }
        }
        if (isNullOrEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        return code == null ? "" : code.toUpperCase(Locale.ROOT);
    }

    public static String getCountryShortName(Context context) { return getCountryCode(context); }

    public static String getCountryName(Context context) { return getProfileNameById(getCountryCode(context)); }

    public static String getCountryName(String countryCode) { return getProfileNameById(countryCode); }

    /** The country name for a two-letter code, e.g. "US" gives "United States"; anything else is returned as it is. */
    public static String getProfileNameById(String countryCode) {
        // Only a trimmed length of exactly 2 is looked up; null becomes "" and other values come
        // back untrimmed. The name is in the device's default language, and a code with no known
        // name comes back as the code.
        if (countryCode == null || countryCode.trim().length() != 2) {
            return countryCode == null ? "" : countryCode;
        }
        return new Locale("", countryCode.trim()).getDisplayCountry();
    }

    // ---- time -------------------------------------------------------------------------------

    public static String getCurrentTime() {
        // Locale.US keeps the digits ASCII; the time is in the device's time zone.
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    public static String getCurrentTimeString() { return getCurrentTime(); }

    public static long getCurrentDate() {
        // Epoch seconds, truncated; isExpired and currentTimeSeconds use the same unit.
        return System.currentTimeMillis() / 1000;
    }

    public static String currentTimeSeconds() { return String.valueOf(getCurrentDate()); }

    /** The device's offset from GMT, e.g. "GMT+8" or "GMT-5:30". */
    public static String getGmtOffsetString() {
        // getOffset includes daylight saving at the current instant. The sign is taken before
        // Math.abs, so -330 minutes gives "-", 5 hours and 30 minutes.
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        String sign = offsetMinutes < 0 ? "-" : "+";
        offsetMinutes = Math.abs(offsetMinutes);
        int minutes = offsetMinutes % 60;
        // Whole hours leave out the minutes part, and a zero offset gives "GMT+0".
        return "GMT" + sign + offsetMinutes / 60 + (minutes == 0 ? "" : String.format(Locale.US, ":%02d", minutes));
    }

    /** True once more than offlineWindow seconds have passed since lastSynced (epoch seconds). */
    public static boolean isExpired(long offlineWindow, long lastSynced) {
        // The test is strict: with a window of 3600, a sync 3600 seconds ago has not expired yet,
        // while one 3601 seconds ago has.
        return getCurrentDate() - lastSynced > offlineWindow;
    }

    // ---- logging and reporting --------------------------------------------------------------

    public static void logError(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.e(tag, String.valueOf(message));
    }

    public static void printLog(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /** Crash reporting goes through Timber; a debug tree is planted when none is. */
    public static void initCrashlytics(Context context) {
        // The count check keeps repeated calls from planting a second DebugTree, which would print
        // every log line twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }

    public static void setCrashlyticsKeys(Context context, SharedPreferenceData prefs) {
        // Logged at info level under the CrashKeys tag with the default region, the device id and
        // the version name, and sent to whatever trees are planted.
        Timber.tag("CrashKeys").i("region=%s device=%s version=%s", prefs.getString(context, "DEFAULT_REGION"),
                new DeviceIdProvider().getDeviceId(context), getAppVersionString(context, false));
    }

    public static void trackUser(Context context, SharedPreferenceData prefs) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        // The analytics user id is the device id; the region property is the DEFAULT_REGION
        // preference at call time and may be empty before sign-in.
        analytics.setUserId(new DeviceIdProvider().getDeviceId(context));
        analytics.setUserProperty("region", prefs.getString(context, "DEFAULT_REGION"));
    }

    // ---- messages, keyboard, accessibility --------------------------------------------------

    /** A long snackbar on the layout; errors on red, other messages on the success colour. */
    public static void showSnackbarOnLayout(View layout, String message, boolean isError) {
        // A null layout or null message shows nothing.
        if (layout == null || message == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(layout, message, Snackbar.LENGTH_LONG);
        // The colour is looked up without a theme; the text is always white, whatever the
        // background.
        snackbar.setBackgroundTint(layout.getContext().getResources().getColor(isError ? R.color.ada_red_color_contrast_4_5 : R.color.success_color));
        snackbar.setTextColor(Color.WHITE);
        snackbar.show();
    }

    public static void showSnackbar(View layout, String message, boolean isError) { showSnackbarOnLayout(layout, message, isError); }

    /** The snackbar on the activity's content view. */
    public static void showSnackbar(String message, Context context, boolean isError) {
        // A non-Activity context has no content view, so a toast is shown instead, long for errors
        // and short for other messages.
        if (context instanceof Activity) {
            showSnackbarOnLayout(((Activity) context).findViewById(android.R.id.content), message, isError);
        } else {
            showToast(message, context, isError);
        }
    }

    public static void showErrorMessage(String message, Context context, boolean isError) { showSnackbar(message, context, isError); }

    public static void showAlert(String message, Context context, boolean isError) { showSnackbar(message, context, isError); }

    public static void showToast(String message, Context context, boolean isError) {
        if (context != null && message != null) {
            // The error flag only sets the duration: LENGTH_LONG for errors and LENGTH_SHORT
            // otherwise.
            Toast.makeText(context, message, isError ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    public static void setAccessibilityDescription(View view, String description) {
        if (view != null) {
            view.setContentDescription(description);
        }
    }

    public static void setAccessibilityText(View view, String description) { setAccessibilityDescription(view, description); }

    public static void hideKeyboardForView(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // The keyboard is hidden through the view's window token; a view with no window has a null
        // token, and then nothing is hidden.
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Hides the keyboard of whatever view has the focus in the activity. */
    public static void hideKeyboardFromFocus(Context context) {
        if (context instanceof Activity) {
            View focused = ((Activity) context).getCurrentFocus();
            // Falls back to the decor view when nothing has focus, since some view of the window
            // is needed for its token.
            hideKeyboardForView(context, focused != null ? focused : ((Activity) context).getWindow().getDecorView());
        }
    }

    /**
     * Runs the action on a layout pass only when the window's visible frame (the room the keyboard leaves) has changed, so
     * an action that lays the screen out again does not start another pass. The listener stays with the window, so it
     * does nothing once the view has left it (its screen closed).
     */
    public static void onVisibleFrameChange(View view, Runnable action) {
        // last starts as an empty Rect, so the first layout pass always differs and runs the
        // action once. Each call adds a new listener to the tree observer.
        android.graphics.Rect last = new android.graphics.Rect();
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!view.isAttachedToWindow()) {
                return;
            }
            android.graphics.Rect frame = new android.graphics.Rect();
            view.getWindowVisibleDisplayFrame(frame);
            // Rect.equals compares all four edges, so both a keyboard opening and a rotation
            // trigger it; last is updated before the action runs, so a layout the action causes
            // sees an unchanged frame.
            if (!frame.equals(last)) {
                last.set(frame);
                action.run();
            }
        });
    }

    public static void hideKeyboard(Activity activity) { hideKeyboardFromFocus(activity); }

    public static void hideKeyboard(Activity activity, View view) { hideKeyboardForView(activity, view); }

    public static void hideKeyboard(View view) {
        if (view != null) {
            hideKeyboardForView(view.getContext(), view);
        }
    }

    public static void hideKeyboardFromView(Activity activity, View view) { hideKeyboardForView(activity, view); }

    public static void prepareForBack(Activity activity) { hideKeyboardFromFocus(activity); }

    /** A hint with the mandatory mark (e.g. " *") after it, the mark in red and smaller. */
    public static void setHintWithSizes(Context context, EditText editText, String hint, String mandatoryMark) {
        // A null hint becomes "" so only the mark shows; start records where the mark begins.
        SpannableStringBuilder text = new SpannableStringBuilder(hint == null ? "" : hint);
        int start = text.length();
        text.append(mandatoryMark == null ? "" : mandatoryMark);
        // Both spans cover only the appended mark, so with an empty mark they are zero-length and
        // change nothing; RelativeSizeSpan 0.8 draws the mark at 80% of the hint size.
        text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new android.text.style.RelativeSizeSpan(0.8f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setHint(text);
    }

    public static void setInputHint(Context context, EditText editText, String hint, String mandatoryMark) { setHintWithSizes(context, editText, hint, mandatoryMark); }

    /** Menu titles in the theme colour. */
    public static void styleMenuItems(Context context, Menu menu) {
        if (context == null || menu == null) {
            return;
        }
        int color = context.getResources().getColor(R.color.theme_color);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items without a title are skipped; each other title is set again as spanned text
            // coloured over its whole length.
            if (item.getTitle() == null) {
                continue;
            }
            SpannableString title = new SpannableString(item.getTitle());
            title.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(title);
        }
    }

    public static void applyMenuStyle(Context context, Menu menu) { styleMenuItems(context, menu); }

    /** Drops the spaces the user typed, keeping the cursor at the end. */
    public static void removeSpacesFromText(Editable editable, EditText editText) {
        String text = editable.toString();
        // Rewrites only when a space is present. Called from a TextWatcher, setText fires the
        // watcher again, and that second pass finds no spaces and stops, which ends the loop.
        if (text.contains(" ")) {
            String cleaned = text.replace(" ", "");
            editText.setText(cleaned);
            // The cursor always moves to the end, so a space typed in the middle also moves the
            // cursor to the end.
            editText.setSelection(cleaned.length());
        }
    }

    /** Joins the parts into the view's text, the part at highlightIndex in bold and the given colour. */
    public static void appendBoldHighlighted(TextView textView, int highlightIndex, String[] parts, String colorHex) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; i < parts.length; i++) {
            int start = text.length();
            text.append(parts[i] == null ? "" : parts[i]);
            // An index outside the array highlights nothing. colorHex must parse with
            // Color.parseColor, such as "#FF0000", or IllegalArgumentException is thrown, but only
            // when a part is highlighted.
            if (i == highlightIndex) {
                text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(Color.parseColor(colorHex)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(text);
    }

    /** Bold text in the default (Roboto) face, for dialog titles. */
    public static SpannableString boldRobotoSpan(String text) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        // The span covers the whole text, and null text gives an empty span.
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Shows text in the colour, tapping it opens the link by type: "phone" dials, "email" writes
     * a mail, anything else opens the browser.
     */
    public static void setClickableContactText(final Context context, TextView textView, String text, final String link, final String type, final int color) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openContactLink(context, link, type);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                // super applies the default link colour and underline; the colour is then replaced
                // while the underline stays.
                super.updateDrawState(paint);
                paint.setColor(color);
            }
        }, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(span);
        // Without LinkMovementMethod, taps on the ClickableSpan do not reach onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void setLinkedText(Context context, TextView textView, String text, String link, String type) {
        setClickableContactText(context, textView, text, link, type, context.getResources().getColor(R.color.link_color));
    }

    private static void openContactLink(Context context, String link, String type) {
        if (isNullOrEmpty(link)) {
            return;
        }
        if ("phone".equalsIgnoreCase(type)) {
            // ACTION_DIAL opens the dialer with the number filled in and needs no call permission;
            // the number is not checked.
            startSafely(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + link)));
        } else if ("email".equalsIgnoreCase(type)) {
            openEmail(context, link);
        } else {
            // Any other type, null included, is treated as a web link.
            openUrlInBrowser(context, link);
        }
    }

    /** Links phone numbers, web addresses and e-mail addresses in the view's text, in the colour. */
    public static void linkifyPhoneOrContact(Context context, TextView textView, int color) {
        // Linkify turns the current text into spannable text with links; color is an ARGB value,
        // not a resource id.
        Linkify.addLinks(textView, Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        textView.setLinkTextColor(color);
    }

    public static void linkify(Context context, TextView textView) {
        Linkify.addLinks(textView, Linkify.ALL);
        textView.setLinkTextColor(context.getResources().getColor(R.color.link_color));
    }

    public static void copyToClipboard(Context context, String text, String label) {
        // The label is the user-visible description of the clip; nothing is copied when there is
        // no clipboard service.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    public static void setStatusBarColorWithFlags(Activity activity, int color) {
        // The status bar colour only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // translucency cleared; the bar then also gets dark icons.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().setStatusBarColor(color);
        setLightStatusBar(activity.getWindow().getDecorView(), activity, color);
    }

    /** A light status bar (dark icons) in the colour. */
    public static void setLightStatusBar(View view, Activity activity, int color) {
        // The light flag is ORed in so the view's other visibility flags stay.
        view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        activity.getWindow().setStatusBarColor(color);
    }

    public static void showNotEditableCardMessage(Activity activity, Card card, boolean show, boolean agreementAccepted, Fragment fragment) {
        // Shows a neutral snackbar only when show is true and the card exists and is not editable;
        // otherwise nothing happens.
        if (show && card != null && !card.getCardEditable()) {
            showSnackbar(activity.getString(R.string.message_card_is_not_editable), activity, false);
        }
    }

    /** The SSO e-mail is already an e-mail of another account (E208). */
    public static void onEmailAlreadyLinked(Activity activity) {
        showSnackbar(activity.getString(R.string.this_email_id_already_linked), activity, true);
    }

    // ---- web views --------------------------------------------------------------------------

    /** Pages that open a new window by script get it in the browser instead. */
    public static WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                final Context context = view.getContext();
                WebView target = new WebView(context);
                target.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView window, String url) {
                        openUrlInBrowser(context, url);
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(target);
                // Sending the message hands the transport back to WebView, which then loads the
                // popup into target.
                resultMsg.sendToTarget();
                return true;
            }
        };
    }

    /** Applies the app's dark-mode choice to a loaded page. */
    public static void configureWebView(Context context, WebView webView) {
        // setForceDark exists from API 29, so older versions return unchanged, as do null
        // arguments.
        if (context == null || webView == null || Build.VERSION.SDK_INT < 29) {
            return;
        }
        SharedPreferenceData prefs = new SharedPreferenceData();
        if (prefs.contains("DARK_MODE_SYSTEM_DEFAULT", context) && !prefs.getBoolean(context, "DARK_MODE_SYSTEM_DEFAULT")) {
            // Same rule as applyDarkModeSetting: only an explicit false system-default flag lets
            // DARK_MODE force dark on or off; otherwise FORCE_DARK_AUTO follows the app theme.
            webView.getSettings().setForceDark(prefs.getBoolean(context, "DARK_MODE") ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        } else {
            webView.getSettings().setForceDark(WebSettings.FORCE_DARK_AUTO);
        }
    }

    /** Lets the WebView fetch every resource itself. */
    public static WebResourceResponse blankWebResourceResponse(WebView view, String url) {
        return null;
    }

    public static void clearCacheDir(Context context) {
        // Deletes what the cache directory holds; the directory itself stays.
        deleteContents(context.getCacheDir());
    }

    public static void clearAppCache(Context context) { clearCacheDir(context); }

    private static void deleteContents(File dir) {
        // listFiles returns null for a missing directory or an I/O error, which ends the
        // recursion. Children are deleted before their directory, because File.delete fails on a
        // directory that is not empty.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }

    // ---- bitmaps and files ------------------------------------------------------------------

    public static Bitmap decodeBitmapBytes(byte[] bytes) {
        // Null or empty bytes give null, as does data that BitmapFactory cannot decode.
        return bytes == null || bytes.length == 0 ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static byte[] compressToPngBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG ignores the quality value, so the bytes are lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** PNG bytes as Base64 text, "" for no bitmap. */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        // Base64.DEFAULT breaks lines every 76 characters; decodeBase64Bitmap decodes with the
        // same flag.
        return bitmap == null ? "" : Base64.encodeToString(compressToPngBytes(bitmap), Base64.DEFAULT);
    }

    public static String encodeBitmap(Bitmap bitmap) { return encodeBitmapToBase64(bitmap); }

    public static Bitmap decodeBase64Bitmap(String text) {
        if (isNullOrEmpty(text)) {
            return null;
        }
        try {
            return decodeBitmapBytes(Base64.decode(text, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    private static Bitmap scaleDown(Bitmap bitmap, int maxSide) {
        // Only ever scales down; a bitmap already within maxSide is returned itself, not a copy.
        if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSide) {
            return bitmap;
        }
        // The longer side sets the factor: 3000x2000 with maxSide 1024 gives about 0.3413, so
        // 1024x683. Math.max(1, …) keeps a very thin side from rounding to 0.
        float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Camera photos are brought down to at most 1024 pixels on the longer side. */
    public static Bitmap resizeLargeBitmap(Bitmap bitmap) { return scaleDown(bitmap, 1024); }

    public static Bitmap resizeBitmapTo400(Bitmap bitmap) { return scaleDown(bitmap, 400); }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the rotated pixels; angles that are not multiples of 90 make the
        // result larger, to hold the rotated bounds.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The bitmap an image view shows, or the view drawn into one. */
    public static Bitmap getBitmapFromView(View view) {
        // An ImageView holding a BitmapDrawable gives that very bitmap, not a copy; other
        // drawables fall through to drawing the view.
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        // A view not laid out yet (zero width or height) gives null, since createBitmap would
        // throw on a zero size.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap getImageViewBitmap(ImageView imageView) { return getBitmapFromView(imageView); }

    /** Fetches an image; null for no URL or on any failure. Runs on the calling thread. */
    public static Bitmap downloadBitmap(String url) {
        if (isNullOrEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 30 seconds. Called on the main thread, Android throws
            // NetworkOnMainThreadException, which the catch below turns into null.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            InputStream in = connection.getInputStream();
            try {
                // An error status of 400 or above makes getInputStream throw, so those responses
                // also end in null; undecodable data gives null from decodeStream.
                return BitmapFactory.decodeStream(in);
            } finally {
                // The inner finally closes the stream even when decoding throws, and the outer one
                // disconnects on every path.
                in.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Writes the photo the upload screens send, files/Image.jpg. */
    public static void saveBitmapAsJpeg(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), PHOTO_FILE))) {
            // JPEG has no alpha channel, so transparent pixels are not kept; each call overwrites
            // the file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /** Downloads the image in the background and keeps it as files/Image.jpg. */
    public static void downloadAndSaveImage(final Context context, final String url) {
        if (isNullOrEmpty(url)) {
            return;
        }
        // A plain thread with no lifecycle tie; a failed download passes null, which
        // saveBitmapAsJpeg ignores, so an earlier Image.jpg stays.
        new Thread(() -> saveBitmapAsJpeg(context, downloadBitmap(url))).start();
    }

    public static void pickPhoto(Context context, String url) { downloadAndSaveImage(context, url); }

    /** Removes the kept photo, files/Image.jpg. */
    public static void resetFilesDir(Context context) {
        if (context != null) {
            // Only Image.jpg is deleted; nothing else in the files directory is touched.
            new File(context.getFilesDir(), PHOTO_FILE).delete();
        }
    }

    /**
     * Keeps what the image view shows, turned as the view is turned, as the photo that the screen
     * sends (files/Image.jpg; resetFilesDir drops the earlier one first).
     */
    public static void clearImage(ImageView imageView) {
        Bitmap shown = getImageViewBitmap(imageView);
        // Rotation is in degrees as a float; with % 360, values such as 360 or -720 are left
        // unturned, while 90 or -90 produce a turned copy.
        if (shown != null && imageView.getRotation() % 360 != 0) {
            Matrix turn = new Matrix();
            turn.postRotate(imageView.getRotation());
            shown = Bitmap.createBitmap(shown, 0, 0, shown.getWidth(), shown.getHeight(), turn, true);
        }
        // A null bitmap, as from an unmeasured view without a BitmapDrawable, writes nothing and
        // leaves the earlier file.
        saveBitmapAsJpeg(imageView.getContext(), shown);
    }

    /** The system picker for one image; the result comes back under requestCode. */
    public static void openGallery(Context context, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // The context must be an Activity for the cast; when no app can handle the pick, the
            // failure is logged and nothing opens.
            ErrorLogger.log(e);
        }
    }

    public static void openGalleryIntent(Context context, int requestCode) { openGallery(context, requestCode); }

    public static void openPhotoGallery(Context context, int requestCode) { openGallery(context, requestCode); }

    public static void openGalleryForResult(Context context, int requestCode) { openGallery(context, requestCode); }

    // ---- links, mail, settings --------------------------------------------------------------

    private static boolean startSafely(Context context, Intent intent) {
        try {
            // Starting from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
            // startActivity throws; the flag is added to the caller's own intent object.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    /** Opens the link in the app that handles it (the browser for web pages); a toast when none does. */
    public static void openUrlInBrowser(Context context, String url) {
        if (context == null || isNullOrEmpty(url)) {
            return;
        }
        // trim removes spaces pasted around the link; when no app takes it, the generic error
        // toast is shown.
        if (!startSafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())))) {
            showToast(context.getString(R.string.oops_something_went_wrong_try_again), context, true);
        }
    }

    public static void openUrl(Context context, String url) { openUrlInBrowser(context, url); }

    public static void openInBrowser(Context context, String url) { openUrlInBrowser(context, url); }

    public static void openExternalApp(Context context, String url) { openUrlInBrowser(context, url); }

    public static void openUrlOrShowError(Context context, String url) { openUrlInBrowser(context, url); }

    /** A new mail to the address. */
    public static void openEmail(Context context, String address) {
        // The address is appended to mailto: as it is; ACTION_SENDTO limits the handlers to apps
        // that send mail.
        startSafely(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    /** The user's mail app, to read an invitation. */
    public static void openEmailChooser(Context context) {
        // Opens the default app of the e-mail category at its main screen, not a compose screen.
        startSafely(context, Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL));
    }

    public static void openGmail(Context context) { openMailApp(context, "com.google.android.gm"); }

    public static void openOutlook(Context context) { openMailApp(context, "com.microsoft.office.outlook"); }

    private static void openMailApp(Context context, String packageName) {
        // getLaunchIntentForPackage returns null when the package is not installed or not visible
        // to this app; then, or when starting fails, the generic mail app opens.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null || !startSafely(context, launch)) {
            openEmailChooser(context);
        }
    }

    public static void openNotificationSettings(Context context) {
        // Opens this app's page of notification settings, named by EXTRA_APP_PACKAGE; the action
        // exists from API 26.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        startSafely(context, intent);
    }

    public static void openAppNotificationSettings(Context context) { openNotificationSettings(context); }

    // ---- widgets ----------------------------------------------------------------------------

    /** WidgetsService redraws the home-screen ID card widgets from the stored widget values. */
    public static void startWidgetsService(Context context) {
        try {
            // setClassName with the context makes the service one of this app's; a failed start,
            // such as a background start the system refuses, is logged and ignored.
            context.startService(new Intent().setClassName(context, WIDGETS_SERVICE));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static void updateIdCardWidgets(Context context) { startWidgetsService(context); }

    /** The widgets show "add a card" once the user has none. */
    public static void handleNoCards(Context context) {
        // The flag is stored before the service starts, so the service can read it on this run.
        new SharedPreferenceData().putBoolean(context, "ID_CARD_WIDGETS_NO_CARD", true);
        startWidgetsService(context);
    }

    /** A tap on the view opens the dashboard, or the signed-out home's card search. */
    public static void setWidgetClickToDashboard(Context context, RemoteViews remoteViews, int viewId) {
        Intent intent;
        if (isNullOrEmpty(new SharedPreferenceData().getString(context, "SUCCESS_DASHBOARD"))) {
            // An empty SUCCESS_DASHBOARD means signed out; the extra tells the welcome screen it
            // was opened from a widget.
            intent = new Intent().setClassName(context, WELCOME).putExtra("FROM_WIDGETS_PENDING_INTENT", "FROM_WIDGETS");
        } else {
            intent = new Intent().setClassName(context, DASHBOARD);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // viewId is also the request code, so each view gets its own PendingIntent instead of
        // sharing one. FLAG_UPDATE_CURRENT refreshes the extras, and a mutability flag such as
        // FLAG_IMMUTABLE is required from Android 12.
        remoteViews.setOnClickPendingIntent(viewId, PendingIntent.getActivity(context, viewId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    // ---- starting and closing screens -------------------------------------------------------

    private static void animateIn(Activity activity, boolean animate) {
        if (animate) {
            // Must come right after startActivity or finish to apply to that transition.
            activity.overridePendingTransition(R.anim.push_in_to_left, R.anim.push_in_to_right);
        }
    }

    /**
     * A null requestCode means no result is expected; any other value, 0 included, goes through
     * startActivityForResult. The context must be an Activity.
     */
    private static void start(Context context, Intent intent, Integer requestCode, boolean animate) {
        Activity activity = (Activity) context;
        if (requestCode == null) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        animateIn(activity, animate);
    }

    private static Intent intent(Context context, Class<?> target, Bundle extras) {
        Intent intent = new Intent(context, target);
        if (extras != null) {
            // The bundle's entries are copied into the intent's extras.
            intent.putExtras(extras);
        }
        return intent;
    }

    private static void announce(Context context, String title) {
        // Nothing is announced for an empty title or a non-Activity context; with no screen reader
        // on, the announcement does nothing.
        if (!isNullOrEmpty(title) && context instanceof Activity) {
            ((Activity) context).getWindow().getDecorView().announceForAccessibility(title);
        }
    }

    public static void startActivityAndFinish(Context context, Class<?> target, Bundle extras, boolean animate) {
        // The new screen is started before this one finishes, so it launches from this activity.
        start(context, intent(context, target, extras), null, animate);
        ((Activity) context).finish();
    }

    /** Starts the screen; its title is announced to screen readers. */
    public static void startActivityAnimated(Context context, Class<?> target, Bundle extras, boolean animate, String title) {
        start(context, intent(context, target, extras), null, animate);
        announce(context, title);
    }

    public static void startActivityForResultAnimated(Context context, Class<?> target, Bundle extras, boolean animate, int requestCode, String title) {
        start(context, intent(context, target, extras), requestCode, animate);
        announce(context, title);
    }

    public static void startActivityWithExtra(Context context, Class<?> target, Bundle extras, String key, String value, boolean animate, String title) {
        // These helpers write into the caller's bundle, so its contents change; a null bundle
        // throws NullPointerException.
        extras.putString(key, value);
        startActivityAnimated(context, target, extras, animate, title);
    }

    public static void startActivityForResultWithExtra(Context context, Class<?> target, Bundle extras, String key, String value, int requestCode, boolean animate) {
        extras.putString(key, value);
        start(context, intent(context, target, extras), requestCode, animate);
    }

    public static void launchActivity(Context context, Class<?> target, Bundle extras, String key, String value, int requestCode, boolean animate) {
        startActivityForResultWithExtra(context, target, extras, key, value, requestCode, animate);
    }

    public static void startActivityWithExtras(Context context, Class<?> target, Bundle extras, String key, String value, int requestCode, boolean animate) {
        startActivityForResultWithExtra(context, target, extras, key, value, requestCode, animate);
    }

    /**
     * key2 is written first, so when key and key2 are the same, value is the one kept.
     */
    public static void openActivityWithExtras(Context context, Class<?> target, Bundle extras, String key, String value, String key2, String value2, int requestCode, boolean animate) {
        extras.putString(key2, value2);
        startActivityForResultWithExtra(context, target, extras, key, value, requestCode, animate);
    }

    public static void startActivityWithExtras(Context context, Class<?> target, Bundle extras, String key, String value, String key2, String value2, int requestCode, boolean animate) {
        openActivityWithExtras(context, target, extras, key, value, key2, value2, requestCode, animate);
    }

    public static void startActivityForResultWithFlags(Context context, Class<?> target, Bundle extras, String key, boolean value, String key2, boolean value2, int requestCode, boolean animate) {
        extras.putBoolean(key, value);
        extras.putBoolean(key2, value2);
        start(context, intent(context, target, extras), requestCode, animate);
    }

    public static void startActivityForResultWithExtras(Context context, Class<?> target, Bundle extras, String key, boolean value, String key2, boolean value2, int requestCode, boolean animate) {
        startActivityForResultWithFlags(context, target, extras, key, value, key2, value2, requestCode, animate);
    }

    public static void startActivityForResultWithAnim(Context context, Class<?> target, int requestCode, boolean animate) {
        start(context, new Intent(context, target), requestCode, animate);
    }

    public static void openActivityForResult(Context context, Class<?> target, int requestCode, boolean animate) { startActivityForResultWithAnim(context, target, requestCode, animate); }

    public static void startActivityForResult(Context context, Class<?> target, int requestCode, boolean animate) { startActivityForResultWithAnim(context, target, requestCode, animate); }

    /** Hands the picked image's uri to the screen (the cropper) for a result. */
    public static void startActivityWithUri(Context context, Class<?> target, Uri uri, int requestCode, boolean animate, boolean finish) {
        Intent intent = new Intent(context, target);
        intent.setData(uri);
        // The read grant passes this app's access to a content uri on to the started screen.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent, requestCode, animate);
        if (finish) {
            ((Activity) context).finish();
        }
    }

    /** Starts the screen as the only one in a new task. */
    public static void startNewTaskActivity(Context context, Class<?> target, Bundle extras, String key, boolean value, boolean animate) {
        // A null bundle is replaced with a new one here. NEW_TASK with CLEAR_TASK removes every
        // other activity of the task before the new one starts.
        Bundle bundle = extras == null ? new Bundle() : extras;
        bundle.putBoolean(key, value);
        Intent intent = intent(context, target, bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        start(context, intent, null, animate);
    }

    public static void startActivityClearTask(Context context, Class<?> target) {
        Intent intent = new Intent(context, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        start(context, intent, null, false);
    }

    public static void startActivityClearTaskNoAnim(Context context, Class<?> target) { startActivityClearTask(context, target); }

    public static void finishWithAnimation(Activity activity) {
        activity.finish();
        // The animation pair reversed from animateIn, set after finish so it applies to the
        // closing transition.
        activity.overridePendingTransition(R.anim.push_in_to_right, R.anim.push_in_to_left);
    }

    public static void closeActivityWithAnimation(Activity activity) { finishWithAnimation(activity); }

    public static void closeActivity(Activity activity) { finishWithAnimation(activity); }

    public static void exitActivity(Activity activity) { finishWithAnimation(activity); }

    /** Returns value under key to the screen that asked ("OK" as RESULT_OK) and closes. */
    public static void finishWithLockState(Activity activity, String key, String value, boolean animate) {
        // Any value other than "OK" in any case, null included, gives RESULT_CANCELED; the value
        // itself is still returned under key.
        activity.setResult("OK".equalsIgnoreCase(value) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().putExtra(key, value));
        if (animate) {
            finishWithAnimation(activity);
        } else {
            activity.finish();
        }
    }

    public static void setResultWithStringList(Activity activity, String key, ArrayList<String> values) {
        activity.setResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra(key, values));
        finishWithAnimation(activity);
    }

    /**
     * The PIN screen. To unlock it answers request 12; from settings it answers 15 to turn the
     * lock off while locked, else 17 to set a PIN.
     */
    public static void openPassCodeActivity(Activity activity, boolean unlock, SharedPreferenceData prefs) {
        Intent intent = new Intent().setClassName(activity, PASS_CODE);
        // Unlock keeps request 12; otherwise KEY_IS_LOCKED chooses between 15 and 17, and the
        // caller's onActivityResult tells the three codes apart.
        int requestCode = 12;
        if (!unlock) {
            if ("IS_LOCKED".equalsIgnoreCase(prefs.getString(activity, "KEY_IS_LOCKED"))) {
                intent.putExtra("FROM_SETTING_INTENT_TO_DISABLE_PIN", true);
                requestCode = 15;
            } else {
                requestCode = 17;
            }
        }
        start(activity, intent, requestCode, true);
    }

    public static void openPinScreen(Activity activity, boolean unlock, SharedPreferenceData prefs) { openPassCodeActivity(activity, unlock, prefs); }

    public static void showLockScreen(Activity activity, boolean unlock, SharedPreferenceData prefs) { openPassCodeActivity(activity, unlock, prefs); }

    /** A deep link came back with an SSO state other than the one this app sent. */
    public static void checkStateBundleValue(Activity activity, SharedPreferenceData prefs) {
        Bundle extras = activity.getIntent().getExtras();
        String state = extras == null ? null : extras.getString("STATE_BUNDLE_VALUE");
        // No STATE_BUNDLE_VALUE extra means no check; a mismatch only shows an error snackbar and
        // does not close the screen.
        if (state != null && !state.equals(prefs.getString(activity, "STATE_VALUE"))) {
            showSnackbar(activity.getString(R.string.invalid_link), activity, true);
        }
    }

    // ---- fragments --------------------------------------------------------------------------

    private static void show(FragmentActivity activity, Fragment fragment, String tag, Bundle arguments, boolean add, boolean backStack) {
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // The back-stack entry is named with the tag, so popBackStack with that tag can return to
        // it.
        if (backStack) {
            transaction.addToBackStack(tag);
        }
        if (add) {
            transaction.add(R.id.FragmentContainer, fragment, tag);
        } else {
            // replace removes the fragments already in the container; add keeps them under the new
            // one.
            transaction.replace(R.id.FragmentContainer, fragment, tag);
        }
        // commit runs asynchronously and throws IllegalStateException once the activity has saved
        // its state.
        transaction.commit();
    }

    public static void openFragmentNoExtras(Fragment fragment, FragmentActivity activity, String tag) {
        show(activity, fragment, tag, null, false, true);
    }

    public static void openFragment(Fragment fragment, FragmentActivity activity, String tag) { openFragmentNoExtras(fragment, activity, tag); }

    /** Adds the screen over the current one. */
    public static void addFragment(Fragment fragment, FragmentActivity activity, String tag) {
        show(activity, fragment, tag, null, true, true);
    }

    /** A dialog fragment is shown as a dialog, any other fragment as a screen. */
    public static void showDialogFragment(Fragment fragment, FragmentActivity activity, String tag) {
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(activity.getSupportFragmentManager(), tag);
        } else {
            openFragmentNoExtras(fragment, activity, tag);
        }
    }

    public static void openFragmentWithExtra(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, String key, String value) {
        bundle.putString(key, value);
        show(activity, fragment, tag, bundle, false, true);
    }

    public static void openFragmentWithExtraAndTag(Fragment fragment, String tag, FragmentActivity activity, Bundle bundle, String key, String value) {
        openFragmentWithExtra(fragment, activity, tag, bundle, key, value);
    }

    public static void openFragmentWithThreeExtras(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, String key1, String value1, String key2, String value2, String key3, String value3) {
        // key2 and key3 are written before key1, so a repeated key ends with value1.
        bundle.putString(key2, value2);
        bundle.putString(key3, value3);
        openFragmentWithExtra(fragment, activity, tag, bundle, key1, value1);
    }

    /** The search values travel as HASH_MAP_KEY. */
    public static void openFragmentWithMap(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, HashMap<String, String> map, boolean backStack) {
        // HashMap is Serializable, so the map travels in the arguments and is restored with them.
        bundle.putSerializable("HASH_MAP_KEY", map);
        show(activity, fragment, tag, bundle, false, backStack);
    }

    /** Opens the screen with the deep link's or push message's extras as its arguments. */
    public static void openFragmentWithDeepLink(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, boolean backStack) {
        show(activity, fragment, tag, bundle, false, backStack);
    }

    public static void openNotificationFragment(Context context, Fragment fragment, Bundle bundle, Parcelable notification, String tag) {
        bundle.putParcelable("NOTIFICATION_MODEL", notification);
        show((FragmentActivity) context, fragment, tag, bundle, false, true);
    }

    public static void navigateToFragment(Context context, Fragment fragment, Bundle bundle, Parcelable notification, String tag) {
        openNotificationFragment(context, fragment, bundle, notification, tag);
    }

    /** The help screen for a card: its support contacts, institution name and feedback link. */
    public static void openSupportFragment(Fragment fragment, FragmentActivity activity, Bundle bundle, Parcelable support, String institutionName, String feedbackUrl, String tag) {
        bundle.putParcelable("SUPPORT_MODEL", support);
        bundle.putString("INSTITUTION_NAME", institutionName);
        bundle.putString("CARD_FEED_BACK_URL", feedbackUrl);
        show(activity, fragment, tag, bundle, false, true);
    }

    /** A card screen with the card as CARD_MODEL and whether it was just created or updated. */
    public static void openCardFragment(Context context, Fragment fragment, String tag, Bundle bundle, boolean creationUpdate, Parcelable card) {
        // A null bundle gets a new one here; CARD_CREATION_UPDATE tells the card screen whether
        // the card was just created or updated.
        Bundle arguments = bundle == null ? new Bundle() : bundle;
        arguments.putParcelable("CARD_MODEL", card);
        arguments.putBoolean("CARD_CREATION_UPDATE", creationUpdate);
        show((FragmentActivity) context, fragment, tag, arguments, false, true);
    }

    public static void showCardFragment(Context context, Fragment fragment, String tag, Bundle bundle, boolean creationUpdate, Parcelable card) {
        openCardFragment(context, fragment, tag, bundle, creationUpdate, card);
    }

    public static void openCardFragmentWithFeedback(Context context, Fragment fragment, String tag, Bundle bundle, String feedbackUrl, String termsUrl) {
        bundle.putString("CARD_FEED_BACK_URL", feedbackUrl);
        bundle.putString("CARD_TERMS_URL", termsUrl);
        show((FragmentActivity) context, fragment, tag, bundle, false, true);
    }

    /**
     * A step of issuing or updating a card, with the arguments the step screens read. A null
     * card name is left out.
     */
    private static void openCardStep(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, int position,
                                     Parcelable organization, Parcelable cardInfo, Parcelable card, String apiToken, boolean addCard,
                                     String cardName, boolean deepLink, boolean firstStep, boolean fieldValue) {
        // The position is stored as text, so step screens read it with getString and parse it.
        bundle.putString("SELECT_DATA_POSITION", String.valueOf(position));
        bundle.putParcelable("ORGANIZATION_MODEL", organization);
        bundle.putParcelable("CARD_INFO_CARD", cardInfo);
        bundle.putParcelable("CARD", card);
        bundle.putString("API_TOKEN", apiToken);
        bundle.putBoolean("ADD_CARD", addCard);
        // Leaving the key out keeps any CARD_NAME the bundle already had.
        if (cardName != null) {
            bundle.putString("CARD_NAME", cardName);
        }
        bundle.putBoolean("IS_DEEP_LINK", deepLink);
        bundle.putBoolean("IS_FIRST_STEP", firstStep);
        bundle.putBoolean("IS_FIELD_VALUE", fieldValue);
        show(activity, fragment, tag, bundle, false, true);
    }

    public static void openCardFragmentNoCardName(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, int position, Parcelable organization,
                                                  Parcelable cardInfo, Parcelable card, String apiToken, boolean addCard, boolean deepLink, boolean firstStep) {
        // These public wrappers differ only in the flags they fix: fieldValue is false here, and
        // deepLink is false in the variants that take a card name.
        openCardStep(fragment, activity, tag, bundle, position, organization, cardInfo, card, apiToken, addCard, null, deepLink, firstStep, false);
    }

    public static void openCardFragmentFirstStep(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, int position, Parcelable organization,
                                                 Parcelable cardInfo, Parcelable card, String apiToken, boolean addCard, String cardName, boolean fieldValue, boolean firstStep) {
        openCardStep(fragment, activity, tag, bundle, position, organization, cardInfo, card, apiToken, addCard, cardName, false, firstStep, fieldValue);
    }

    public static void openIssuedCardFragment(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, int position, Parcelable organization,
                                              Parcelable cardInfo, Parcelable card, String apiToken, boolean addCard, String cardName, boolean fieldValue, boolean firstStep) {
        openCardFragmentFirstStep(fragment, activity, tag, bundle, position, organization, cardInfo, card, apiToken, addCard, cardName, fieldValue, firstStep);
    }

    public static void openCardFragmentWithOrganization(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, int position, Parcelable organization,
                                                        Parcelable cardInfo, Parcelable card, String apiToken, boolean addCard, String cardName, boolean firstStep) {
        openCardStep(fragment, activity, tag, bundle, position, organization, cardInfo, card, apiToken, addCard, cardName, false, firstStep, false);
    }

    public static void openCardFragmentWithAnnounce(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, int position, Parcelable organization,
                                                    Parcelable cardInfo, Parcelable card, String apiToken, boolean addCard, String cardName) {
        // All three step flags are false, and the card name is then announced on the activity's
        // window.
        openCardStep(fragment, activity, tag, bundle, position, organization, cardInfo, card, apiToken, addCard, cardName, false, false, false);
        announce(activity, cardName);
    }

    public static void openCardInfoFragment(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, int position, Parcelable organization,
                                            Parcelable card, String apiToken, boolean addCard, boolean deepLink) {
        // No card info is passed, so CARD_INFO_CARD is null and CARD_NAME is not set.
        openCardStep(fragment, activity, tag, bundle, position, organization, null, card, apiToken, addCard, null, deepLink, false, false);
    }

    public static void openFragment(Fragment fragment, FragmentActivity activity, String tag, Bundle bundle, int position, Parcelable organization,
                                    Parcelable card, String apiToken, boolean addCard, boolean deepLink) {
        openCardInfoFragment(fragment, activity, tag, bundle, position, organization, card, apiToken, addCard, deepLink);
    }

    // ---- session ----------------------------------------------------------------------------

    /** Clears the stored session: the session preferences and the user's tables (regions stay). */
    private static void clearSession(Context context, SharedPreferenceData prefs) {
        // A key is cleared at sign-out only if it is listed in SESSION_KEYS.
        for (String key : SESSION_KEYS) {
            prefs.remove(context, key);
        }
        // All tables are cleared inside one try, so an exception on one table is logged and the
        // tables after it stay as they were.
        try {
            IdeeDatabaseHelper db = IdeeDatabaseHelper.getInstance(context);
            for (String table : USER_TABLES) {
                db.clearTable(table);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // The photo is removed, then the widgets are redrawn now that their stored values are
        // gone.
        resetFilesDir(context);
        startWidgetsService(context);
    }

    /** Ends the session and goes to the signed-out home, showing the message when asked. */
    public static void logoutUser(Context context, String message, SharedPreferenceData prefs, boolean showMessage) {
        if (showMessage && !isNullOrEmpty(message)) {
            // The toast outlives the finishing activity, so it still shows over the welcome
            // screen.
            showToast(message, context, true);
        }
        clearSession(context, prefs);
        Intent intent = new Intent().setClassName(context, WELCOME);
        // NEW_TASK with CLEAR_TASK removes every signed-in screen, so Back cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public static void logoutUser(Context context, SharedPreferenceData prefs) { logoutUser(context, "", prefs, false); }

    public static void logoutAndClearData(Context context, String message, SharedPreferenceData prefs, boolean showMessage) { logoutUser(context, message, prefs, showMessage); }

    public static void showAlert(Context context, String message, SharedPreferenceData prefs, boolean showMessage) { logoutUser(context, message, prefs, showMessage); }

    /** A session the server no longer accepts: the error is shown and the user is signed out. */
    public static void handleLogoutByMessage(Context context, SharedPreferenceData prefs, String errorCode, String errorMessage) {
        // ErrorMessages chooses the text from the code and the server message; the user is signed
        // out even when that text is empty, and then no toast shows.
        logoutUser(context, ErrorMessages.getErrorMessage(context, errorCode, errorMessage), prefs, true);
    }

    public static void handleLogoutByMessage(Context context, SharedPreferenceData prefs, int errorCode, String errorMessage) {
        // The numeric code is passed as its decimal text, so 401 becomes "401".
        handleLogoutByMessage(context, prefs, String.valueOf(errorCode), errorMessage);
    }

    public static void logoutAndClearData(Context context, SharedPreferenceData prefs, String errorCode, String errorMessage) { handleLogoutByMessage(context, prefs, errorCode, errorMessage); }

    public static void handleSessionError(Context context, SharedPreferenceData prefs, String errorCode, String errorMessage) { handleLogoutByMessage(context, prefs, errorCode, errorMessage); }

    public static void handleSessionExpired(Context context, SharedPreferenceData prefs, String errorCode, String errorMessage) { handleLogoutByMessage(context, prefs, errorCode, errorMessage); }

    public static void showDashboardError(Context context, SharedPreferenceData prefs, String errorCode, String errorMessage) { handleLogoutByMessage(context, prefs, errorCode, errorMessage); }

    /**
     * Signs out of one region only: its tables and tokens go, and when it was the default region
     * another region the user is in becomes the default, with that region's tokens.
     */
    public static void logoutRegion(Context context, String message, SharedPreferenceData prefs, String region) {
        IdeeDatabaseHelper db = IdeeDatabaseHelper.getInstance(context);
        for (String table : REGION_TABLES) {
            // Only rows of that region are removed, table by table in REGION_TABLES order;
            // database errors are not caught here.
            db.deleteByRegion(table, region);
        }
        // The region's stored tokens are set to "" rather than removed.
        prefs.putStringForRegion(context, "USER_TOKEN", "", region);
        prefs.putStringForRegion(context, "DEVICE_TOKEN", "", region);
        // Only signing out of the default region changes the session; signing out of another
        // region keeps the current tokens.
        if (region != null && region.equals(prefs.getString(context, "DEFAULT_REGION"))) {
            ArrayList<String> remaining = db.getUserRegions();
            if (!remaining.isEmpty()) {
                // The first region getUserRegions returns becomes the default, and its stored
                // tokens are copied to the session keys.
                String next = remaining.get(0);
                prefs.putString(context, "DEFAULT_REGION", next);
                prefs.putString(context, "USER_TOKEN", prefs.getStringForRegion(context, "USER_TOKEN", next));
                prefs.putString(context, "DEVICE_TOKEN", prefs.getStringForRegion(context, "DEVICE_TOKEN", next));
            } else {
                // With no region left, the two session tokens are removed, while the other session
                // keys stay.
                prefs.remove(context, "USER_TOKEN");
                prefs.remove(context, "DEVICE_TOKEN");
            }
        }
        if (!isNullOrEmpty(message)) {
            showToast(message, context, false);
        }
    }

    /** Makes the region the active one: its stored tokens become the session's, and a pending region choice is dropped. */
    public static void switchRegion(Context context, SharedPreferenceData prefs, String region) {
        // CURRENT_REGION is removed so getCurrentOrDefaultRegion now gives this region.
        prefs.putString(context, "DEFAULT_REGION", region);
        prefs.putString(context, "USER_TOKEN", prefs.getStringForRegion(context, "USER_TOKEN", region));
        prefs.putString(context, "DEVICE_TOKEN", prefs.getStringForRegion(context, "DEVICE_TOKEN", region));
        prefs.remove(context, "CURRENT_REGION");
    }

    /** Keeps the tokens of a verified login, also under the region the login went to. */
    public static void saveTokens(Context context, VerifyData data, SharedPreferenceData prefs) {
        String userToken = data.getVerifyData().getUserToken();
        String deviceToken = data.getVerifyData().getDeviceToken();
        // The region is resolved before writing, so a pending CURRENT_REGION gets the tokens; with
        // no region at all only the session copies are written.
        String region = getCurrentOrDefaultRegion(context);
        prefs.putString(context, "USER_TOKEN", userToken);
        prefs.putString(context, "DEVICE_TOKEN", deviceToken);
        if (!isNullOrEmpty(region)) {
            prefs.putStringForRegion(context, "USER_TOKEN", userToken, region);
            prefs.putStringForRegion(context, "DEVICE_TOKEN", deviceToken, region);
        }
    }

    public static void saveVerifyData(Context context, VerifyData data, SharedPreferenceData prefs) { saveTokens(context, data, prefs); }

    public static String getPreferenceValue(Context context, String key) {
        return new SharedPreferenceData().getString(context, key);
    }

    public static void clearSsoPreferences(Context context, SharedPreferenceData prefs) {
        prefs.remove(context, "SSO_API_TOKEN");
        prefs.remove(context, "SSO_TEMPLATE_ID");
        prefs.remove(context, "SSO_INSTITUTE_ID");
    }

    /**
     * An SSO token not stored yet goes to the host's token handling, which adds its e-mail as an
     * alternate e-mail or activates the card when the e-mail is already the user's; returns false
     * for no token or one already stored, which the caller keeps itself.
     */
    public static boolean addAlternateEmail(Context context, SharedPreferenceData prefs, String token, BaseActivity2 host) {
        // The token counts as stored when the stored SSO details hold an iid value for it.
        if (isNullOrEmpty(token) || IdeeDatabaseHelper.getInstance(context).getSsoValue(token, "iid") != null) {
            return false;
        }
        // Stored before the host handles it, so the host and later code read the same
        // SSO_API_TOKEN.
        prefs.putString(context, "SSO_API_TOKEN", token);
        host.handleToken(true, token, true);
        return true;
    }

    // ---- SSO sign-in links ------------------------------------------------------------------

    /**
     * The SSO page with a fresh state value (the deep link back must carry it, see
     * STATE_VALUE); the institution and template are kept for the card request that follows.
     */
    private static String ssoUrl(Context context, String url, String instituteId, String templateId, boolean withTemplate, SharedPreferenceData prefs) {
        if (isNullOrEmpty(url)) {
            return "";
        }
        // Each link gets a fresh random UUID that overwrites the earlier STATE_VALUE, so a link
        // made earlier no longer matches when it comes back.
        String state = UUID.randomUUID().toString();
        prefs.putString(context, "STATE_VALUE", state);
        if (!isNullOrEmpty(instituteId)) {
            prefs.putString(context, "SSO_INSTITUTE_ID", instituteId);
        }
        if (!isNullOrEmpty(templateId)) {
            prefs.putString(context, "SSO_TEMPLATE_ID", templateId);
        }
        // The separator depends on whether the URL already has a query: one ending "/sso" gets
        // "?state=…", one with "?org=1" gets "&state=…". ctid is added only when asked and a
        // template id exists.
        String link = url + (url.contains("?") ? "&" : "?") + "state=" + state;
        return withTemplate && !isNullOrEmpty(templateId) ? link + "&ctid=" + templateId : link;
    }

    public static String buildSsoUrl(Context context, String url, SharedPreferenceData prefs) {
        return ssoUrl(context, url, null, null, false, prefs);
    }

    public static void openSsoSignInWithIds(Context context, String url, String instituteId, String templateId, String extra, SharedPreferenceData prefs) {
        openUrlInBrowser(context, ssoUrl(context, url, instituteId, templateId, false, prefs));
    }

    public static String buildSsoSignInUrlForOrg(Context context, int position, Organization organization, SharedPreferenceData prefs) {
        // No template id is passed here, so an SSO_TEMPLATE_ID stored by an earlier link stays;
        // only non-empty ids overwrite.
        return ssoUrl(context, organization.getSsoUrl(), organization.getInstituteId(), null, false, prefs);
    }

    public static String buildSsoSignInUrl(Context context, int position, List<Organization> organizations, SharedPreferenceData prefs) {
        // position must be a valid index or get throws IndexOutOfBoundsException.
        return buildSsoSignInUrlForOrg(context, position, organizations.get(position), prefs);
    }

    /** The sign-in link that goes on to create the organisation's first card. */
    public static String buildSsoCreateCardUrl(Context context, int position, List<Organization> organizations, SharedPreferenceData prefs) {
        Organization organization = organizations.get(position);
        // The first card's template is used; an organisation with no cards gets a link without
        // ctid.
        String templateId = organization.getCards() == null || organization.getCards().isEmpty() ? null : organization.getCards().get(0).getTemplateId();
        return ssoUrl(context, organization.getSsoUrl(), organization.getInstituteId(), templateId, true, prefs);
    }

    public static String buildCreateCardUrlFromResponse(Context context, int position, List<Organization> organizations, SharedPreferenceData prefs) {
        return buildSsoCreateCardUrl(context, position, organizations, prefs);
    }

    public static String buildSsoSignInUrlFromResponse(Context context, int position, List<Organization> organizations, SharedPreferenceData prefs) {
        return buildSsoSignInUrl(context, position, organizations, prefs);
    }

    public static String loginSSOWithSSOUrl(Context context, int position, List<Organization> organizations, SharedPreferenceData prefs) {
        return buildSsoSignInUrl(context, position, organizations, prefs);
    }

    /** Signs in again with the SSO of the card being issued. */
    public static void openSsoSignInUrl(Context context, CardResult result, SharedPreferenceData prefs) {
        // The response's SSO settings win and the card's are the fallback; the URL is held as
        // Object and turned into text with String.valueOf. With neither, ssoUrl gives "" and
        // openUrlInBrowser does nothing.
        Object url = result.getResponse().getSsoSettings() == null ? null : result.getResponse().getSsoSettings().getSsoUrl();
        Card card = result.getResponse().getCard();
        if (url == null && card != null && card.getSsoSettings() != null) {
            url = card.getSsoSettings().getSsoUrl();
        }
        openUrlInBrowser(context, ssoUrl(context, url == null ? null : String.valueOf(url), result.getResponse().getInstituteId(),
                card == null ? null : card.getCardTemplateId(), false, prefs));
    }

    // ---- cards ------------------------------------------------------------------------------

    /** Replaces the region's stored card list (the JSON the dashboard reads at start). */
    public static void saveCardListJson(List<?> cards, IdeeDatabaseHelper db, String region) {
        // Delete, then insert for the region, so the table holds one list per region; Gson
        // serialises the listed objects field by field.
        db.deleteByRegion("iDeeDashboardCardFieldsJsonInfo", region);
        db.saveCardFields(toJsonArray(cards), region);
    }

    public static void storeCardData(List<?> cards, IdeeDatabaseHelper db, String region) { saveCardListJson(cards, db, region); }

    /** One card per card id, in the given order. */
    public static ArrayList<Card> removeDuplicateCards(List<Card> cards) {
        LinkedHashMap<String, Card> unique = new LinkedHashMap<>();
        for (Card card : cards) {
            // Ids are compared in lower case with Locale.ROOT, and cards without an id share the
            // key "", so only the first of them is kept. LinkedHashMap keeps first-seen order: ids
            // A, b, a give cards A and b.
            String id = card.getCardId() == null ? "" : card.getCardId().toLowerCase(Locale.ROOT);
            if (!unique.containsKey(id)) {
                unique.put(id, card);
            }
        }
        return new ArrayList<>(unique.values());
    }

    public static ArrayList<Card> serializeCards(List<Card> cards) { return removeDuplicateCards(cards); }

    public static JsonArray toJsonArray(Object values) {
        // getAsJsonArray throws IllegalStateException when values does not serialise to an array,
        // such as a single object or null.
        return new Gson().toJsonTree(values).getAsJsonArray();
    }
}
