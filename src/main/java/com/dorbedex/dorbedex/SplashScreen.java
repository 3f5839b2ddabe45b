/*
 * Launch screen that decides where the app starts. onCreate prepares preferences, the database,
 * the dark-mode setting, analytics and the secure-window flag. startSplashFlow then either opens
 * the passcode screen with request code 12, whose result resumes routing, or routes at once. A
 * stored SUCCESS_DASHBOARD value leads to a registration request, and the @Subscribe handlers save
 * regions and users before navigating; without that value, navigateAfterDelay runs directly.
 * navigateAfterDelay waits splashDelay milliseconds, then opens the welcome screen, the dashboard,
 * or the dashboard marked as not registered.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.Analytics;
import analytics.AnalyticsSetup;

import com.squareup.otto.Subscribe;

import app.model.user.AuthView;
import app.model.user.EventBusProvider;

import app.database.IdeeDatabaseHelper;

import app.account.UserProfile;

import app.account.SharedPreferenceData;

import app.region.ErrorInfo;
import app.region.ErrorStatus;
import app.region.RegionsDataHolder;
import app.region.RegistrationApi;
import app.region.RegistrationHolder;

import api.regions.Registration;
import response.RegistrationItem;

import startup.AppInitializer;

import kotlin.text.StringsKt;

import app.util.AppUtils;
import app.util.DateUtils;
import app.util.DeviceIdProvider;
import app.util.LoadingDialog;
import app.util.LocaleHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class SplashScreen extends AppCompatActivity implements AuthView {

    public static final Companion Companion = new Companion();
    /**
     * Static, so it is shared by every instance; startSplashFlow sets it to 1000 or 3000, and the
     * event handlers force it to 1000 before they navigate.
     */
    private static long splashDelay;
    private IdeeDatabaseHelper databaseHelper;
    private String selectedRegion;
    /**
     * Despite its name, it ends up holding the latest item date seen while scanning registrations;
     * selectedRegion holds the region of that date.
     */
    private Date earliestDate;
    private final SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private RegistrationApi registrationManager = new RegistrationApi();
    private LoadingDialog progressDialog;

    /**
     * Static accessor through which the delayed Runnable reads this activity's preferences.
     */
    public static final SharedPreferenceData getSharedPreferenceData(SplashScreen $this) {
        return $this.sharedPreferenceData;
    }

    private final void openPassCodeScreen() {
        PassCodeActivity pf = new PassCodeActivity();
        Intent intent = new Intent(this, PassCodeActivity.class);
        // Request code 12 is the one onActivityResult checks before it continues routing.
        this.startActivityForResult(intent, 12);
    }

    private final void registerWithRegions() {
        // Alternate emails go first and the stored EMAIL_ID is appended last, so the primary
        // address is the final entry in the list.
        ArrayList<String> emails = new ArrayList<>();
        if (this.sharedPreferenceData.getList("ALTERNATE_EMAILS") != null) {
            emails.addAll(this.sharedPreferenceData.getList("ALTERNATE_EMAILS"));
        }

        emails.add(this.sharedPreferenceData.getString(this, "EMAIL_ID"));
        this.registrationManager.registerWithEmails(this, "exampleapp", AppUtils.getAppVersionString(this, false), this.getResources().getString(io.id123.unionid.R.string.app_type), this.sharedPreferenceData.getString(this, "USER_TOKEN"), this.sharedPreferenceData.getString(this, "DEVICE_TOKEN"), (new DeviceIdProvider()).getDeviceId(this), this.sharedPreferenceData.getString(this, "DEFAULT_REGION"), emails, this);
    }

    private final void registerUser() {
        this.registrationManager.register(this, "exampleapp", AppUtils.getAppVersionString(this, false), this.getResources().getString(io.id123.unionid.R.string.app_type), "", "phone", (new DeviceIdProvider()).getDeviceId(this), this);
    }

    private final void routeAfterLaunch() {
        // Any non-empty SUCCESS_DASHBOARD value counts as set; an empty value sends the user
        // straight to the delayed navigation.
        if (this.sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD").length() > 0) {
            this.registerUser();
        } else {
            this.navigateAfterDelay();
        }

    }

    private final void startSplashFlow() {
        AppState appState = AppState.Companion.getInstance();
        if (appState != null) {
            appState.isDashboardLoaded();
        }

        AppUtils.initCrashlytics(this);
        // Example: a non-empty SUCCESS_DASHBOARD gives a 1000 ms wait, and an empty one gives 3000
        // ms.
        splashDelay = this.sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD").length() > 0 ? (long)1000 : (long)3000;
        // The comparison ignores case, so a stored "is_locked" also opens the passcode screen
        // first.
        if (StringsKt.equals(this.sharedPreferenceData.getString(this, "KEY_IS_LOCKED"), "IS_LOCKED", true)) {
            this.openPassCodeScreen();
        } else {
            this.routeAfterLaunch();
        }

    }

    private final void navigateAfterDelay() {
        // A no-argument Handler posts to the looper of the thread that calls this method.
        final Handler handler = new Handler();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // SUCCESS_DASHBOARD is read again when the delay ends, so a value written during
                // the wait decides the branch.
                if (SplashScreen.getSharedPreferenceData(SplashScreen.this).getString(SplashScreen.this, "SUCCESS_DASHBOARD").length() > 0) {
                    AppUtils.setCrashlyticsKeys(SplashScreen.this, SplashScreen.getSharedPreferenceData(SplashScreen.this));
                    loggedIn: {
                        // A user with both names stored is treated as fully registered
                        if (SplashScreen.getSharedPreferenceData(SplashScreen.this).getString(SplashScreen.this, "USER_FIRST_NAME").length() != 0 && SplashScreen.getSharedPreferenceData(SplashScreen.this).getString(SplashScreen.this, "USER_LAST_NAME").length() != 0) {
                            Bundle bundle = new Bundle();
                            // Any push payload from the launching intent is forwarded under the
                            // same key, so the dashboard receives it.
                            if (SplashScreen.this.getIntent().getBundleExtra("PUSH_NOTIFICATION_PAYLOAD") != null) {
                                bundle.putParcelable("PUSH_NOTIFICATION_PAYLOAD", SplashScreen.this.getIntent().getBundleExtra("PUSH_NOTIFICATION_PAYLOAD"));
                            }

                            AppUtils.startActivityAndFinish(SplashScreen.this, DashboardNativeActivity.class, bundle, true);
                            AnalyticsSetup.setup(SplashScreen.this, SplashScreen.getSharedPreferenceData(SplashScreen.this));
                            Analytics.logEvent(Analytics.appLaunchedEvent, "state", "User Already Logged in");
                            // Leaves the labelled block, so the not-registered branch below is
                            // skipped.
                            break loggedIn;
                        }

                        // Reached when either name is empty, for example a stored first name with
                        // an empty last name.
                        Bundle bundle = new Bundle();
                        if (SplashScreen.this.getIntent().getBundleExtra("PUSH_NOTIFICATION_PAYLOAD") != null) {
                            bundle.putParcelable("PUSH_NOTIFICATION_PAYLOAD", SplashScreen.this.getIntent().getBundleExtra("PUSH_NOTIFICATION_PAYLOAD"));
                        }

                        // Both flags are stored before the dashboard is launched.
                        SplashScreen.getSharedPreferenceData(SplashScreen.this).putBoolean(SplashScreen.this, "IS_PIN_NOT_SET", false);
                        SplashScreen.getSharedPreferenceData(SplashScreen.this).putBoolean(SplashScreen.this, "IS_NOT_REGISTERED", true);
                        AppUtils.startNewTaskActivity(SplashScreen.this, DashboardNativeActivity.class, bundle, "IS_NOT_REGISTERED", false, true);
                        SplashScreen.this.finish();
                        AnalyticsSetup.setupHelper.attach(SplashScreen.this);
                        Analytics.logEvent(Analytics.appLaunchedEvent, "state", "User Not Logged in/Registered");
                    }
                } else {
                    AppUtils.startActivityAndFinish(SplashScreen.this, WelcomeAddIdCard.class, null, true);
                }

                // Removes any pending posts of this same Runnable from this Handler; each call to
                // navigateAfterDelay creates its own Handler and Runnable.
                handler.removeCallbacks(this);
            }
        };
        handler.postDelayed(task, splashDelay);
    }

    @Override
    public void showLoading() {
        LoadingDialog dialog = this.progressDialog;
        // progressDialog is set only by showProgress, so this needs showProgress to have run
        // first.
        dialog.show();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the saved locale before the activity uses any resources, so
        // strings load in that language.
        super.attachBaseContext(LocaleHelper.setLocale(base, LocaleHelper.getSavedLocale(base)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            this.routeAfterLaunch();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // CURRENT_REGION is removed on each launch. An exception in this block is ignored and
            // startup carries on, which can leave databaseHelper null.
            this.sharedPreferenceData.init(this);
            this.sharedPreferenceData.remove(this, "CURRENT_REGION");
            this.databaseHelper = IdeeDatabaseHelper.getInstance(this);
            AppUtils.applyDarkModeSetting(this.sharedPreferenceData, this);
        } catch (Exception e) {
        }

        AppInitializer.init(this);
        Analytics.INSTANCE.init(this);
        int flag;
        // Same rule as BaseActivity: the window stays secure unless the package name contains both
        // "staging" and "stage", ignoring case.
        if (StringsKt.contains(this.getApplicationContext().getPackageName(), "staging", true)) {
            String packageName = this.getApplicationContext().getPackageName();
            if (!StringsKt.contains(packageName, "stage", true)) {
                flag = 1;
            } else {
                flag = 0;
            }
        } else {
            flag = 1;
        }

        if (flag != 0) {
            // FLAG_SECURE: blocks screenshots and screen recording
            this.getWindow().setFlags(8192, 8192);
        }

        this.setContentView(io.id123.unionid.R.layout.activity_splash_screen);
        // Runs after setContentView, so the splash layout is on screen while routing and the delay
        // run.
        this.startSplashFlow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The @Subscribe handlers below receive bus events only between the register call in
        // onResume and this unregister.
        EventBusProvider.getBus().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusProvider.getBus().register(this);
    }

    @Subscribe
    public final void onGetRegionsSuccessServerEvent(RegionsDataHolder holder) {
        try {
            IdeeDatabaseHelper helper = this.databaseHelper;
            helper.saveRegions(holder.getRegionsData().getRegions());
            // Without a DEFAULT_REGION, the stored emails are registered next; with one,
            // navigation follows after 1000 ms.
            if (!this.sharedPreferenceData.hasValue("DEFAULT_REGION", this.getApplicationContext())) {
                this.registerWithRegions();
            } else {
                splashDelay = (long)1000;
                this.navigateAfterDelay();
            }
        } catch (Exception e) {
        }

    }

    @Subscribe
    public final void onGetRegionsErrorServerEvent(ErrorInfo holder) {
        // Navigates with whatever splashDelay already holds, 1000 or 3000 ms, since this handler
        // does not reset it.
        this.navigateAfterDelay();
    }

    @Subscribe
    public final void onGetRegionsRegistrationSuccessServerEvent(RegistrationHolder holder) {
        try {
            String status = holder.getRegistrationBody().getStatus();
            // Case-sensitive: "success" matches but "Success" does not. In that case nothing is
            // saved, but navigation still follows.
            if (StringsKt.contains(status, "success", false)) {
                ArrayList<String> arrayList = new ArrayList<>();
                DateUtils dateUtils = new DateUtils();
                List registrations = holder.getRegistrationBody().getRegistrations();
                String dateString = null;
                Registration registration;
                List items;
                RegistrationItem firstItem;
                // Seeds the date from the first registration's first item. An empty list makes
                // get(0) throw, and the catch below still navigates after 1000 ms.
                if (registrations != null && (registration = (Registration)registrations.get(0)) != null && (items = registration.getItems()) != null && (firstItem = (RegistrationItem)items.get(0)) != null) {
                    dateString = firstItem.getDate();
                }

                this.earliestDate = dateUtils.parseIsoUtc(dateString);
                registrations = holder.getRegistrationBody().getRegistrations();
                String regionCode = null;
                if (registrations != null) {
                    registration = (Registration)registrations.get(0);
                    if (registration != null) {
                        regionCode = registration.getRegionCode();
                    }
                }

                this.selectedRegion = regionCode;
                Iterable allRegistrations = holder.getRegistrationBody().getRegistrations();
                Iterator registrationIterator = allRegistrations.iterator();

                while(registrationIterator.hasNext()) {
                    Registration current = (Registration)registrationIterator.next();
                    regionCode = current.getRegionCode();
                    if (regionCode != null) {
                        // Region codes are collected once per registration and duplicates are
                        // kept. This list goes to saveRegionNames.
                        arrayList.add(regionCode);
                    }

                    items = current.getItems();
                    Iterable itemList = items;
                    Iterator itemIterator = itemList.iterator();

                    while(itemIterator.hasNext()) {
                        RegistrationItem item = (RegistrationItem)itemIterator.next();
                        UserProfile user = new UserProfile();
                        user.setEmail(item.getEmail());
                        IdeeDatabaseHelper helper = this.databaseHelper;
                        // Saves one UserProfile per item, carrying only the item's email, under
                        // that registration's region.
                        helper.saveUser(user, null, current.getRegionCode());
                        Date latest = this.earliestDate;
                        // Keep the region of the most recent registration
                        if (latest.before((new DateUtils()).parseIsoUtc(item.getDate()))) {
                            this.earliestDate = (new DateUtils()).parseIsoUtc(item.getDate());
                            this.selectedRegion = current.getRegionCode();
                        }
                    }
                }

                // Saves every collected region code together with the region chosen as most
                // recent.
                this.sharedPreferenceData.saveRegionNames(this, arrayList, this.selectedRegion);
            }

            // Parsing that succeeds and parsing that throws both end with navigation after 1000
            // ms.
            splashDelay = (long)1000;
            this.navigateAfterDelay();
        } catch (Exception e) {
            splashDelay = (long)1000;
            this.navigateAfterDelay();
        }

    }

    @Subscribe
    public final void onGetRegionsRegistrationErrorServerEvent(ErrorStatus holder) {
        // A registration error still moves on, using the short delay.
        splashDelay = (long)1000;
        this.navigateAfterDelay();
    }

    @Override
    public void hideProgress() {
        try {
            if (!this.isFinishing()) {
                LoadingDialog dialog = this.progressDialog;
                // Checks isShowing before dismissing; any exception, including one from a dialog
                // that was never created, is ignored.
                if (dialog.isShowing()) {
                    LoadingDialog showing = this.progressDialog;
                    showing.dismiss();
                }
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void showProgress() {
        this.progressDialog = LoadingDialog.showLoading(this);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
