/*
 * Routes an incoming deep link to the right screen, registering the device or loading region data
 * first when needed. onCreate registers with the event bus and then either handles the link at
 * once in handleDeepLink, if the local region table has rows, or starts a registration request.
 * Results come back as bus events to the @Subscribe methods. Those methods save regions, tokens
 * and users, then call handleDeepLink or open the dashboard or welcome screen themselves.
 * handleDeepLink unwraps an https link's dl= target and either passes it to the DeepLinkRouter or
 * jumps straight to a screen based on a state value. Organisation responses fill card fields from
 * the link's query parameters before opening the dashboard, and the static fields organisation,
 * deepLinkUri and keyQueryParam carry values between these handlers.
 */
package com.zalraro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import app.account.UserProfile;

import app.util.AppFlags;
import app.util.AppUtils;
import app.util.CountryUtils;
import app.util.DateUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.LoadingDialog;
import app.util.LocaleHelper;

import io.id123.unionid.R;

import app.database.IdeeDatabaseHelper;
import app.jwt.JwtHelper;
import app.model.Organization;
import app.model.user.AuthView;
import app.model.user.AutoRegisterErrorEvent;
import app.model.user.EventBusProvider;
import app.model.user.RegisterSuccessEvent;
import app.navigation.IntentNavigator;
import app.deeplink.DeepLinkRouter;
import app.region.ErrorInfo;
import app.region.ErrorStatus;
import app.region.RegionsDataHolder;
import app.region.RegistrationApi;
import app.region.RegistrationHolder;

import app.account.SharedPreferenceData;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.analytics.Analytics;
import app.organisation.OrganisationError;
import app.organisation.OrganisationResponseEvent;
import app.util.ErrorLogger;

import com.squareup.otto.Subscribe;

public class LinkDispatcherActivity extends Activity implements AuthView {
    /**
     * Registration requests go out through this client with the activity as callback, and their
     * outcomes arrive through the bus subscribers below rather than as return values.
     */
    private RegistrationApi apiClient;
    /**
     * Set together with earliestRegionName while scanning registration entries in
     * onGetRegionsRegistrationSuccessServerEvent; the region name is then saved with the region
     * list.
     */
    private Date earliestDate = null;
    private String earliestRegionName = null;
    private SharedPreferenceData prefs;
    /**
     * Built in onCreate; receives the intent after its data has been rewritten to the unwrapped
     * link.
     */
    private DeepLinkRouter intentHandler = null;
    /**
     * Static, so the organisation from the last successful response is kept outside this instance;
     * passed to the dashboard after registration.
     */
    public static Organization organisation;
    private IdeeDatabaseHelper dataStore;
    /**
     * Card name, index, type and local photo path are filled by selectLibrary and forwarded to the
     * dashboard; they stay null when no card template matches.
     */
    private String libraryCode = null;
    private String libraryIndex = null;
    private String photoPath = null;
    private String libraryType = null;
    /**
     * Static decoded link shared by every handler; organisation handlers choose their branch from
     * its path.
     */
    private static Uri deepLinkUri;
    /**
     * Static ctid value taken from the link or its token; parseQueryParams splits the URL on it
     * and it is also the card template id matched in selectLibrary and applyQueryParams.
     */
    private static String keyQueryParam = null;
    /**
     * Parameter name to every decoded value found after the ctid text; becomes null if parsing
     * failed.
     */
    private Map<String, List<String>> queryParams = new HashMap<>();
    /**
     * Replaced by a new dialog each time showProgress runs.
     */
    private LoadingDialog progressDialog;
    private IntentNavigator navigator;
    /**
     * Reset to zero in each handleDeepLink run and increased by both organisation handlers, so
     * only the first organisation event after a run navigates.
     */
    private int clickCounter = 0;
    /**
     * Guard so the activity is never registered on the bus twice, since onCreate and onResume both
     * register.
     */
    private boolean eventBusRegistered = false;

    /**
     * Decodes the intent's link and dispatches it. onPreExecute shows progress, and onPostExecute
     * does the work on the main thread. Any exception is logged and finishes the activity,
     * including a null data, scheme or path rejected by requireNonNull, or a missing dl= part.
     * hideProgress runs whether or not it failed.
     */
    @SuppressLint("StaticFieldLeak")
    private void handleDeepLink() {
        clickCounter = 0;
        navigator = new IntentNavigator();
        AsyncTask<Void, Void, Void> loginTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                showLoading();
                return null;
            }

            @Override
            protected void onPostExecute(Void avoid) {
                super.onPostExecute(avoid);
                try {
                    Objects.requireNonNull(getIntent().getData());
                    Uri originalUri = getIntent().getData();
                    // The whole link is URL-decoded once, so an encoded link nested in dl= becomes
                    // readable; decodedUriString keeps this full decoded text for the splits
                    // below.
                    String decodedUriString = URLDecoder.decode(getIntent().getData().toString(), "UTF-8");
                    deepLinkUri = Uri.parse(decodedUriString);
                    Objects.requireNonNull(deepLinkUri.getScheme());
                    // For https links the real target is the text after the first "dl="; if "dl="
                    // is absent, index 1 is out of range and the catch finishes the activity.
                    if (deepLinkUri.getScheme().toLowerCase().equalsIgnoreCase("https")) {
                        String[] splittedArray = decodedUriString.split("dl=");
                        deepLinkUri = Uri.parse(splittedArray[1]);
                    }
                    // The rewritten data matters because the router and AppUtils.getQueryParam
                    // read query values from this intent.
                    getIntent().setData(deepLinkUri);
                    Objects.requireNonNull(deepLinkUri.getPath());
                    // Card-creation links have their parameters parsed before routing, so
                    // applyQueryParams can fill card fields when the organisation response
                    // arrives.
                    if (deepLinkUri.getPath().toLowerCase().equalsIgnoreCase("/institution/create-card")) {
                        queryParams = parseQueryParams(deepLinkUri.toString(), LinkDispatcherActivity.this);
                        intentHandler.handleIntent(getIntent());
                        Objects.requireNonNull(AppState.getSharedInstance()).setRedirectUrl(decodedUriString);
                    } else {
                        if(decodedUriString.contains("&state=")){
                            // Takes everything after the first "&state=" to the end of the string,
                            // including any parameters that follow it.
                            String extractedState = decodedUriString.split("&state=")[1];
                            // A state different from the stored STATE_VALUE skips the router. A
                            // non-empty SUCCESS_DASHBOARD sends the user to the dashboard,
                            // otherwise to the welcome screen, with the state in the bundle under
                            // STATE_BUNDLE_VALUE. A matching state goes to the router.
                            if (!prefs.getString(LinkDispatcherActivity.this, "STATE_VALUE").equalsIgnoreCase(extractedState)) {
                                Bundle stateBundle = new Bundle();
                                stateBundle.putString("STATE_BUNDLE_VALUE", extractedState);
                                if (!prefs.getString(LinkDispatcherActivity.this, "SUCCESS_DASHBOARD").isEmpty()) {
                                    AppUtils.startActivityAndFinish(LinkDispatcherActivity.this, DashboardNativeActivity.class, stateBundle, true);
                                } else {
                                    AppUtils.startActivityAndFinish(LinkDispatcherActivity.this, WelcomeAddIdCard.class, stateBundle, true);
                                }
                            }else{
                                intentHandler.handleIntent(getIntent());
                            }
                        }else{
                            intentHandler.handleIntent(getIntent());
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    finish();
                }
                hideProgress();
            }

            @Override
            protected void onPreExecute() {
                showProgress();
            }
        };
        loginTask.execute();
    }

    /**
     * Alternate emails come first and the primary EMAIL_ID is appended last. It registers them
     * with the stored user and device tokens, this device's id and DEFAULT_REGION. Called only
     * from onGetRegionsSuccessServerEvent, when SUCCESS_DASHBOARD is set and no DEFAULT_REGION key
     * exists.
     */
    private void registerDevice() {
        ArrayList<String> emails = new ArrayList<>();
        if (prefs.getList("ALTERNATE_EMAILS") != null) {
            emails.addAll(prefs.getList("ALTERNATE_EMAILS"));
        }
        String email = prefs.getString(this, "EMAIL_ID");
        emails.add(email);
        DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
        String deviceId = deviceIdProvider.getDeviceId(this);
        apiClient.registerWithEmails(
                this,
                "YOUR_APP_ID",
                AppUtils.getAppVersionString(this, false),
                getResources().getString(R.string.app_type),
                prefs.getString(this, "USER_TOKEN"),
                prefs.getString(this, "DEVICE_TOKEN"),
                deviceId,
                prefs.getString(this, "DEFAULT_REGION"),
                emails,
                this
        );
    }

    /**
     * Finds the first card whose template id equals str, ignoring case, and records its name, its
     * index as a string (a match at position 2 gives "2") and the type "library". It then clears
     * the files directory, saves the profile photo there as a JPEG and stops. With no cards or no
     * match, every field stays unchanged.
     */
    private void selectLibrary(Organization organization, String str) {
        if (organization.getCards() != null) {
            for (int z = 0; z < organization.getCards().size(); z++) {
                if (str.equalsIgnoreCase(organization.getCards().get(z).getTemplateId())) {
                    libraryCode = organization.getCards().get(z).getCardName();
                    libraryIndex = String.valueOf(z);
                    libraryType = "library";
                    // This local holds the photo source; the field of the same name is assigned
                    // below with the saved file's path.
                    String photoPath = "";
                    if (!prefs.getString(this, "USER_PROFILE_PHOTO").isEmpty()) {
                        photoPath = prefs.getString(this, "USER_PROFILE_PHOTO");
                    }
                    AppUtils.resetFilesDir(this);
                    if (AppUtils.downloadBitmap(photoPath) != null) {
                        AppUtils.saveBitmapAsJpeg(this, AppUtils.downloadBitmap(photoPath));
                    }
                    // Set even when the download returned null and no file was written.
                    this.photoPath = getFilesDir().getAbsolutePath() + "/Image.jpg";
                    return;
                }
            }
        }
    }

    /**
     * Maps type codes "1", "2", "3" and "5" to display labels; any other code returns null.
     */
    private String getOrganisationType(String orgType) {
        if (orgType.equalsIgnoreCase("1")) {
            return "University/College";
        }
        if (orgType.equalsIgnoreCase("2")) {
            return "School (Pre K-12)";
        }
        if (orgType.equalsIgnoreCase("3")) {
            return "Business";
        }
        return orgType.equalsIgnoreCase("5") ? "Membership" : null;
    }

    /**
     * Besides returning the map, it sets the static keyQueryParam: the intent's ctid parameter, or
     * else the ctid claim decrypted from its token parameter. Any exception, such as a null key,
     * returns null.
     */
    private static Map<String, List<String>> parseQueryParams(String url, Context context) {
        try {
            Activity activity = (Activity) context;
            Map<String, List<String>> queryParams
                    = new HashMap<>();
            keyQueryParam = !AppUtils.isNullOrEmpty(AppUtils.getQueryParam(activity, "ctid")) ?
                    AppUtils.getQueryParam(activity, "ctid") : new JwtHelper().decryptString(AppUtils.getQueryParam(activity, "token"), "ctid");
            // Only the text after the first occurrence of the key is parsed. If ctid is "abc" and
            // the URL ends "ctid=abc&first=Ann&first=Bo", the remainder "&first=Ann&first=Bo"
            // gives an empty key mapped to [""] and first mapped to [Ann, Bo].
            String[] urlParts = url.split(keyQueryParam);
            if (urlParts.length > 1) {
                String query = urlParts[1];
                for (String param : query.split("&")) {
                    String[] pair = param.split("=");
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    String value = "";
                    // A piece with no "=" keeps the empty value, and repeated names keep all their
                    // values in order.
                    if (pair.length > 1) {
                        value = URLDecoder.decode(pair[1], "UTF-8");
                    }
                    List<String> values = queryParams.get(key);
                    if (values == null) {
                        values = new ArrayList<>();
                        queryParams.put(key, values);
                    }
                    values.add(value);
                }
            }
            return queryParams;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * First-run path, taken when the region table is empty: registers with an empty user token and
     * this device's id, and the replies arrive as bus events.
     */
    private void startRegistration() {
        sendRegistration(
                this,
                "YOUR_APP_ID",
                AppUtils.getAppVersionString(this, false),
                getResources().getString(R.string.app_type),
                "",
                new DeviceIdProvider().getDeviceId(this)
        );
    }

    /**
     * Opens the dashboard with whatever card details selectLibrary left, possibly all null; it is
     * run delayed from the organisation error handler.
     */
    private void openDashboard() {
        navigator
                .openActivity(this, DashboardNativeActivity.class, new Bundle(), libraryIndex, libraryCode, null, photoPath, libraryType, deepLinkUri);
    }

    /**
     * For every card whose template id matches lib, each field whose key is exactly present in
     * queryParams gets that parameter's values written in turn, so normally the last value stands.
     * The value loop stops early only when the field index equals the number of parameter names. A
     * null queryParams throws, and the caller's catch logs it.
     */
    private void applyQueryParams(Organization organisation, String lib) {
        if (organisation.getCards() != null) {
            for (int i = 0; i < organisation.getCards().size(); i++) {
                if (lib.equalsIgnoreCase(organisation.getCards().get(i).getTemplateId())) {
                    for (int j = 0; j < organisation.getCards().get(i).getFields().size(); j++) {
                        if (queryParams.containsKey(organisation.getCards().get(i).getFields().get(j).getFieldKey())) {
                            for (Map.Entry<String, List<String>> entry : queryParams.entrySet()) {
                                String parameterName = entry.getKey();
                                List<String> parameterValues = entry.getValue(); // might have more than one values
                                for (String value : parameterValues) {
                                    if (parameterName.equalsIgnoreCase(organisation.getCards().get(i).getFields().get(j).getFieldKey())) {
                                        organisation.getCards().get(i).getFields().get(j).setFieldValue(value);
                                        if (j == queryParams.size()) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The device type is always sent as "phone" and this activity is the callback view.
     */
    private void sendRegistration(final Context context,
                                  final String orgId,
                                  final String appVer,
                                  final String appType,
                                  final String userToken,
                                  final String deviceID) {
        apiClient.register(context,
                orgId,
                appVer,
                appType,
                userToken,
                "phone",
                deviceID,
                this);
    }

    /**
     * Only shows a dialog already created by showProgress; does nothing when none exists or the
     * activity is finishing.
     */
    @Override
    public void showLoading() {
        try {
            if (!isFinishing()) {
                if (progressDialog != null)
                    progressDialog.show();
            }
        } catch (IllegalArgumentException e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Runs before onCreate, so every resource and string this activity loads resolves in the saved
     * language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        // Apply the app locale to the base context
        String languageCode = LocaleHelper.getSavedLocale(newBase);
        Context updatedContext = LocaleHelper.setLocale(newBase, languageCode);
        super.attachBaseContext(updatedContext);
    }

    /**
     * Returns the static organisation, which is null until an organisation response has set it.
     */
    public Organization getOrganisation() {
        return organisation;
    }

    /**
     * Uses CURRENT_REGION, or DEFAULT_REGION when that is empty. Only a "success" status acts. It
     * logs a register or login event and stores the token's email as a user. It saves both tokens
     * globally and for the region, marks the user signed in and opens the dashboard. Failures are
     * logged.
     */
    @Subscribe
    public void onAutoRegistrationEvent(RegisterSuccessEvent event) {
        try {
            String defaultRegion = prefs.getString(this, "CURRENT_REGION");
            if (Objects.equals(defaultRegion, "")) {
                defaultRegion = prefs.getString(this, "DEFAULT_REGION");
            }
            if (event.getResult().getStatus().equalsIgnoreCase("success")) {
                // When an exit was requested, the chosen region becomes the default and the
                // current one is cleared.
                if (Objects.requireNonNull(AppState.getSharedInstance()).isExitRequested() && !defaultRegion.isEmpty()) {
                    prefs.putString(this, "DEFAULT_REGION", defaultRegion);
                    prefs.putString(this, "CURRENT_REGION", "");
                }
                String title = event.getResult().getAction().equalsIgnoreCase("register") ?
                        Analytics.REGISTER_EVENT : Analytics.LOGIN_EVENT;
                Analytics.logEvent(title, "status", "attempt");
                // Failing to decrypt the email from the token is ignored, so sign-in still
                // completes without saving a user.
                try {
                    String email = new JwtHelper().decryptString(AppUtils.getQueryParam(this, "token"), "email");
                    if (email != null) {
                        prefs.putString(this, "EMAIL_ID", email);
                        UserProfile userProfile = new UserProfile();
                        userProfile.setEmail(email);
                        dataStore.saveUser(userProfile, null, defaultRegion);
                    }
                } catch (Exception ignore) {
                }
                prefs.putBoolean(this, "IS_FROM_LOGIN_EMAIL", true);
                prefs.putString(this, "USER_TOKEN", event.getResult().getUserToken());
                prefs.putString(this, "DEVICE_TOKEN", event.getResult().getDeviceToken());

                // Save the user tokens for the region
                prefs.putStringForRegion(this, "USER_TOKEN", event.getResult().getUserToken(), defaultRegion);
                prefs.putStringForRegion(this, "DEVICE_TOKEN", event.getResult().getDeviceToken(), defaultRegion);

                // A non-empty SUCCESS_DASHBOARD is what the other handlers here treat as a
                // signed-in user.
                prefs.putString(this, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD");
                // Set the default Region
                prefs.putString(this, "DEFAULT_REGION", defaultRegion);
                prefs.putString(this, "CURRENT_REGION", "");
                navigator.openActivity(this, DashboardNativeActivity.class, new Bundle(), null, null, getOrganisation(), null, null, deepLinkUri);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Clears CURRENT_REGION, shows the mapped error message and finishes the activity 500 ms
     * later.
     */
    @Subscribe
    public void onAutoRegistrationEventError(AutoRegisterErrorEvent selectedRegionErrorEvent) {
        // Set region to blank
        prefs.putString(this, "CURRENT_REGION", "");
        AppUtils.showToast(ErrorMessages.getErrorMessage(this, selectedRegionErrorEvent.getErrorCode(),
                selectedRegionErrorEvent.getErrorMessage()), this, true);
        new Handler().postDelayed(this::finish, 500);
    }

    /**
     * Order matters. The API client, database, router (built with ANDROID_ID) and preferences
     * exist before any request starts. The bus is registered before requests go out, so their
     * reply events can reach the subscribers. A region table with rows means setup is done and the
     * link is handled at once; otherwise registration runs first.
     */
    @Override
    @SuppressLint("HardwareIds")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppFlags.flag = Boolean.FALSE;
        apiClient = new RegistrationApi();
        dataStore = IdeeDatabaseHelper.getInstance(this);
        final String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        intentHandler = new DeepLinkRouter(this, androidId, new IntentNavigator(), this);
        prefs = new SharedPreferenceData();
        if (!eventBusRegistered) {
            EventBusProvider.getBus().register(this);
            eventBusRegistered = true;
        }
        if (dataStore.countRows("iDeeRegion") > 0) {
            handleDeepLink();
        } else {
            startRegistration();
        }
    }

    /**
     * progressDialog is null if showProgress never ran; the resulting exception is caught and
     * logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            progressDialog.dismiss();
        } catch (Exception exception) {
            ErrorLogger.log(exception);
        }
    }

    /**
     * Both region error events show the same fixed toast and leave the activity open.
     */
    @Subscribe
    public void onGetRegionsErrorServerEvent(ErrorInfo errorEvent) {
        AppUtils.showToast("No Internet Connection!", this, true);
    }

    @Subscribe
    public void onGetRegionsRegistrationErrorServerEvent(ErrorStatus errorEvent) {
        AppUtils.showToast("No Internet Connection!", this, true);
    }

    /**
     * On success it collects every region name and saves a user row for each entry's email under
     * its region. It starts from the first entry of the first registration and replaces the date
     * and region whenever an entry's date is after the stored date. With entries at times t1 < t2
     * in regions A and B, B is stored. The names are then saved with that region. handleDeepLink
     * runs whatever the status, even when parsing throws, for example on an empty list.
     */
    @Subscribe
    public void onGetRegionsRegistrationSuccessServerEvent(RegistrationHolder ev) {
        try {
            if (ev.getRegistrationBody().getStatus().equals("success")) {
                List<String> regionNames = new ArrayList<>();
                earliestDate = new DateUtils().parseIsoUtc(ev.getRegistrationBody().getRegistrations().get(0).getEntries().get(0).getDate());
                earliestRegionName = ev.getRegistrationBody().getRegistrations().get(0).getRegionName();
                for (int i = 0; i < ev.getRegistrationBody().getRegistrations().size(); i++) {
                    regionNames.add(ev.getRegistrationBody().getRegistrations().get(i).getRegionName());
                    for (int j = 0; j < ev.getRegistrationBody().getRegistrations().get(i).getEntries().size(); j++) {
                        UserProfile userProfile = new UserProfile();
                        userProfile.setEmail(ev.getRegistrationBody().getRegistrations().get(i).getEntries().get(j).getEmail());
                        dataStore.saveUser(userProfile, null, ev.getRegistrationBody().getRegistrations().get(i).getRegionName());
                        if (earliestDate.before(new DateUtils().parseIsoUtc(ev.getRegistrationBody().getRegistrations().get(i).getEntries().get(j).getDate()))) {
                            earliestDate = new DateUtils().parseIsoUtc(ev.getRegistrationBody().getRegistrations().get(i).getEntries().get(j).getDate());
                            earliestRegionName = ev.getRegistrationBody().getRegistrations().get(i).getRegionName();
                        }
                    }
                }
                prefs.saveRegionNames(this, regionNames, earliestRegionName);
            }
            handleDeepLink();
        } catch (Exception e) {
            handleDeepLink();
        }
    }

    /**
     * Saves the regions, then sets CURRENT_REGION from the token's region claim. If the claim is
     * empty, null or fails to decrypt, it uses the region matching the device locale's country
     * instead. A signed-in user without a DEFAULT_REGION key gets registerDevice; everyone else
     * goes to handleDeepLink. If the fallback lookup throws, the outer catch logs it and nothing
     * further happens.
     */
    @Subscribe
    public void onGetRegionsSuccessServerEvent(RegionsDataHolder event) {
        try {
            dataStore.saveRegions(event.getRegionsData().getRegions());
            String token = AppUtils.getQueryParam(this, "token");
            String abbreviation = "";
            try {
                abbreviation = new JwtHelper().decryptString(token, "region").toString();
                if (abbreviation.isEmpty()) {
                    abbreviation = dataStore.getRegionByAbbr(new CountryUtils().getRegionShortCode(this, getResources().getConfiguration().locale.getCountry())).getAbbr();
                    prefs.putString(this, "CURRENT_REGION", abbreviation);
                } else {
                    prefs.putString(this, "CURRENT_REGION", abbreviation);
                }
            } catch (Exception e) {
                abbreviation = dataStore.getRegionByAbbr(new CountryUtils().getRegionShortCode(this, getResources().getConfiguration().locale.getCountry())).getAbbr();
                prefs.putString(this, "CURRENT_REGION", abbreviation);
            }
            if (!prefs.getString(this, "SUCCESS_DASHBOARD").isEmpty() && !prefs.hasKey("DEFAULT_REGION", getApplicationContext())) {
                registerDevice();
            } else {
                handleDeepLink();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Only the first counted organisation event acts. It stores the error as draft code and
     * message. A signed-in user with a skippable code is logged out. If the token's email differs
     * from EMAIL_ID, the dashboard opens after 500 ms with card details. A matching or null email
     * gets a toast and the plain dashboard. A signed-out user gets a toast and the welcome screen.
     */
    @Subscribe
    public void onOrganisationErrorEventForDeepLinking(OrganisationError er) throws Exception {
        if (er != null) {
            clickCounter++;
            if (clickCounter < 2) {
                prefs.putString(this, "ERROR_MESSAGE_CODE_DRAFT", er.getErrorCode());
                prefs.putString(this, "ERROR_MESSAGE_DRAFT", er.getErrorMessage());
                // If logged in, open dashboard
                if (!prefs.getString(this, "SUCCESS_DASHBOARD").isEmpty()) {
                    if (new ErrorMessages().getSkippableErrorCodes().contains(er.getErrorCode())) {
                        AppUtils.handleLogoutByMessage(this, prefs, er.getErrorCode(), er.getErrorMessage());
                    } else {
                        // Stays empty if decryption throws, and an empty email differs from any
                        // non-empty stored EMAIL_ID, so that case takes the delayed dashboard
                        // branch.
                        String email = "";
                        try {
                            email = new JwtHelper().decryptString(AppUtils.getQueryParam(this, "token"), "email");
                        } catch (Exception ignore) {
                            ErrorLogger.log(ignore);
                        }
                        if (email != null && !email.equalsIgnoreCase(prefs.getString(this, "EMAIL_ID"))) {
                            new Handler().postDelayed(this::openDashboard, 500);
                        } else {
                            AppUtils.showToast(ErrorMessages.getErrorMessage(this, er.getErrorCode(), er.getErrorMessage()), this, true);
                            AppUtils.startActivityAndFinish(this, DashboardNativeActivity.class, null, true);
                        }
                    }
                } else {
                    AppUtils.showToast(ErrorMessages.getErrorMessage(this, er.getErrorCode(), er.getErrorMessage()), this, true);
                    AppUtils.startActivityAndFinish(this, WelcomeAddIdCard.class, null, true);
                }
            }
        }
    }

    /**
     * Shares clickCounter with the error handler, so only the first organisation event after
     * handleDeepLink navigates. A response with an organisation but a non-success status does
     * nothing. Exceptions, including a null deepLinkUri or path, are logged.
     */
    @Subscribe
    public void onOrganisationResponseEventForDeepLinking(OrganisationResponseEvent orrr) {
        try {
            if (orrr.getResponse().getOrganization() != null) {
                clickCounter++;
                if (clickCounter < 2) {
                    if (orrr.getResponse().getStatus().equalsIgnoreCase("success")) {
                        Objects.requireNonNull(deepLinkUri.getPath());
                        if (deepLinkUri.getPath().equalsIgnoreCase("/institute")) {
                            // The sign-in test here is that CURRENT_REGION exists and holds the
                            // literal text "null".
                            boolean loggedIn = prefs.hasKey("CURRENT_REGION", getApplicationContext()) &&
                                    Objects.equals(prefs.getString(this, "CURRENT_REGION"), "null");
                            if (loggedIn) {
                                // If DEFAULT_REGION already equals the region for the
                                // organisation's country, CURRENT_REGION is removed; otherwise it
                                // is set to that region.
                                if (prefs.hasKey("DEFAULT_REGION", getApplicationContext()) &&
                                        prefs.getString(this, "DEFAULT_REGION").equalsIgnoreCase(
                                                dataStore.getRegionByAbbr(
                                                        new CountryUtils()
                                                                .getRegionShortCode(
                                                                        this,
                                                                        orrr.getResponse().getOrganization().getCountry()
                                                                )
                                                ).getAbbr()
                                        )
                                ) {
                                    try {
                                        // Clear current region
                                        prefs.remove(this, "CURRENT_REGION");
                                    } catch (Exception ex) {
                                        ErrorLogger.log(ex);
                                    }
                                } else {
                                    try {
                                        prefs.putString(this, "CURRENT_REGION",
                                                dataStore.getRegionByAbbr(
                                                        new CountryUtils()
                                                                .getRegionShortCode(
                                                                        this,
                                                                        orrr.getResponse().getOrganization().getCountry()
                                                                )
                                                ).getAbbr()
                                        );
                                    } catch (Exception ex) {
                                        ErrorLogger.log(ex);
                                    }
                                }
                            }

                            // The dashboard gets institute details from the organisation: type
                            // code, label from getOrganisationType (null for unknown codes), name,
                            // state, zip, country and the device's country code.
                            navigator.openActivityWithMap(
                                    this,
                                    DashboardNativeActivity.class,
                                    new Bundle(),
                                    IntentNavigator.buildInstituteParams(
                                            orrr.getResponse().getOrganization().getType(),
                                            getOrganisationType(orrr.getResponse().getOrganization().getType()),
                                            orrr.getResponse().getOrganization().getName(),
                                            orrr.getResponse().getOrganization().getState(),
                                            "",
                                            "",
                                            orrr.getResponse().getOrganization().getZip(),
                                            "",
                                            orrr.getResponse().getOrganization().getCountry(),
                                            AppUtils.getCountryCode(this),
                                            orrr.getResponse().getOrganization()
                                    ),
                                    deepLinkUri
                            );
                        } else {
                            // Stored statically before the card is selected by the ctid template
                            // id and its fields are filled from the link parameters.
                            organisation = orrr.getResponse().getOrganization();
                            selectLibrary(organisation, keyQueryParam);
                            applyQueryParams(organisation, keyQueryParam);
                            navigator.openActivity(this, DashboardNativeActivity.class,
                                    new Bundle(), libraryIndex, libraryCode, organisation, photoPath, libraryType, deepLinkUri);
                        }
                    }
                }
            } else {
                // A response without an organisation still uses up the single navigation allowed
                // by clickCounter.
                clickCounter++;
                if (clickCounter < 2) {
                    Objects.requireNonNull(deepLinkUri.getPath());
                    if (deepLinkUri.getPath().equalsIgnoreCase("/institute")) {
                        // Without an organisation, /institute links open the dashboard with fixed
                        // default institute details and the device country code.
                        navigator.openActivityWithMap(
                                this,
                                DashboardNativeActivity.class,
                                new Bundle(),
                                IntentNavigator.buildInstituteParams(
                                        "1",
                                        "University",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "8",
                                        "",
                                        AppUtils.getCountryCode(this),
                                        AppUtils.getCountryCode(this),
                                        null
                                ),
                                deepLinkUri
                        );
                    } else if (deepLinkUri.getPath().equalsIgnoreCase("/institution/create-card")) {

                        // Card-creation links go to the dashboard with a generic error toast; any
                        // other path shows the card-not-found toast and the welcome screen.
                        AppUtils.startActivityAndFinish(this, DashboardNativeActivity.class, null, true);
                        AppUtils.showToast(getResources().getString(R.string.oops_something_went_wrong_try_again), this, true);

                    } else {
                        AppUtils.showToast(getResources().getString(R.string.oops_we_couldnt_find_your_card), this, true);
                        AppUtils.startActivityAndFinish(this, WelcomeAddIdCard.class, null, true);
                    }
                }

            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Unregisters while paused, so bus events posted in that time do not reach this activity;
     * onResume registers it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (eventBusRegistered) {
            EventBusProvider.getBus().unregister(this);
            eventBusRegistered = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume onCreate has already registered, so this check prevents a second
        // registration.
        if (!eventBusRegistered) {
            EventBusProvider.getBus().register(this);
            eventBusRegistered = true;
        }
    }

    /**
     * Dismisses only a dialog that is showing, and only while the activity is not finishing;
     * IllegalArgumentException from dismiss is logged.
     */
    @Override
    public void hideProgress() {
        try {
            if (!isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();

                }
            }
        } catch (IllegalArgumentException e) {
            ErrorLogger.log(e);
        }
    }


    @Override
    public void showProgress() {
        if (!isFinishing()) {
            // Any showing dialog is dismissed first, so progressDialog only ever holds one live
            // dialog when the new one is created.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = LoadingDialog.showLoading(this);
        }
    }
}
