package io.id123.unionid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import api.regions.RegionsResponse;
import app.account.SharedPreferenceData;
import app.database.IdeeDatabaseHelper;
import app.model.user.EventBusProvider;
import app.util.DeviceIdProvider;
import backend.BackendServer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import keystore.AndroidKeyStore;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.SplashScreen;

/** Base of the tests that run the app against the stand-in backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() {
        // Retrofit hands callbacks to the main thread only on Dalvik, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
        server = BackendServer.start(0);
        // The device's keystore, which the platform installs in every app process.
        AndroidKeyStore.install();
        System.setProperty("unionid.api.global", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each test is a new app process: the app's singletons (database helper, shared state, the bus' subscribers, so no
     * screen of an earlier test still answers, and the snackbar queue, whose shown one would never time out) from an
     * earlier test, which Robolectric keeps in the same class loader, are dropped; and system animations are off, as on
     * a test device (the card pages' endless border animation would keep the main looper busy). Picasso's content
     * provider, which the manifest declares and the platform creates at process start (Robolectric does not), hands
     * Picasso the app.
     */
    @Before
    public void newProcess() throws ClassNotFoundException, InterruptedException {
        // An earlier test's dashboard may still be saving its sync on its own thread, which the end of its process would
        // have stopped: it finishes first, so that it does not write into this test's database.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("com.dorbedex.dorbedex.DashboardSaveThread")) thread.join(10000);
        }
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        for (String subscribers : new String[]{"handlersByType", "producersByType"}) {
            ReflectionHelpers.<Map<?, ?>>getField(EventBusProvider.getBus(), subscribers).clear();
        }
        // nor AppCompat the activities of earlier tests (a theme change recreates each one it knows, off the bus above)
        ReflectionHelpers.<java.util.Collection<?>>getStaticField(androidx.appcompat.app.AppCompatDelegate.class, "sActivityDelegates").clear();
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        synchronized (IdeeDatabaseHelper.class) {  // opened on this test's files at once: an earlier test's thread may still ask for it
            ReflectionHelpers.setStaticField(IdeeDatabaseHelper.class, "instance", null);
            IdeeDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        }
        // The platform starts the manifest's content providers in each app process; Picasso's hands it the app's context.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        com.dorbedex.dorbedex.AppState.setInstance(null);
        app.util.AppUtils.coordinates = new Double[2];  // the last position found ("use my location")
        com.dorbedex.dorbedex.AppState.Companion.getInstance();
        DashboardNativeActivity.Companion.setDashboardVisible(false);  // "a popup is showing"
        Settings.System.putFloat(RuntimeEnvironment.getApplication().getContentResolver(), "animator_duration_scale", 0f);
        new SharedPreferenceData().init(RuntimeEnvironment.getApplication());  // the context of the reads that take none
    }

    /**
     * The test's screens finish what they started (answers on their way, background saves), so none of it lands in the
     * next test's database or screens (a late sync answer went on the shared bus to the next test's dashboard,
     * which saved the earlier user into its database); at most 5 s.
     */
    @After
    public void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end && (!server.quiet(300)
                || ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0
                || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().matches(".*(SaveThread|SaveDashboardThread)"))));
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * A user who registered in region "us" on this device and is logged in: the account is made on the stand-in through
     * check-user, authenticate-user ("register") and verify-user with this device's id, then the regions, tokens, names
     * and the log-in marker are stored where the app keeps them after a log-in. The dashboard's sync fills the rest.
     */
    public static void signIn(String email, String firstName, String lastName) {
        signIn(register(email, firstName, lastName), email, firstName, lastName);
    }

    /** As signIn, for an account made otherwise (e.g. by SSO's auto-register): verified is the answer that signed it in here. */
    public static void signIn(JsonObject verified, String email, String firstName, String lastName) {
        Context context = RuntimeEnvironment.getApplication();
        saveRegions();
        SharedPreferenceData prefs = new SharedPreferenceData();
        prefs.putString(context, "DEFAULT_REGION", "us");
        for (String key : new String[]{"USER_TOKEN", "DEVICE_TOKEN"}) {
            String value = verified.get(key.toLowerCase().replace('_', '-')).getAsString();
            prefs.putString(context, key, value);
            prefs.putStringForRegion(context, key, value, "us");
        }
        prefs.putString(context, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD");
        prefs.putString(context, "EMAIL_ID", email);
        prefs.putString(context, "USER_FIRST_NAME", firstName);
        prefs.putString(context, "USER_LAST_NAME", lastName);
    }

    /** Stores the stand-in's region catalogue (v02/regions) where the app keeps it after its start (SplashScreen). */
    public static void saveRegions() {
        JsonObject regions = post(server.baseUrl() + "v02/regions", new JsonObject());
        IdeeDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).saveRegions(new Gson().fromJson(regions, RegionsResponse.class).getRegions());
    }

    /**
     * Registers the account of this e-mail or phone number in region "us" on the stand-in only (check-user,
     * authenticate-user "register", verify-user with this device's id); the app stores nothing, so it is still signed
     * out. Returns verify-user's answer.
     */
    public static JsonObject register(String emailOrPhone, String firstName, String lastName) {
        return register("us", emailOrPhone, firstName, lastName);
    }

    /** As register, in the given region (an account of the same person there). */
    public static JsonObject register(String region, String emailOrPhone, String firstName, String lastName) {
        Context context = RuntimeEnvironment.getApplication();
        String api = server.regionApiBase(region);
        JsonObject body = new JsonObject();
        body.addProperty("identifier", emailOrPhone);
        body.addProperty("token", post(api + "v02/check-user", body).getAsJsonObject("data").get("auth-token").getAsString());
        body.addProperty("action", "register");
        JsonObject profile = new JsonObject();  // as the registration form sends it, with its default country
        profile.addProperty("first-name", firstName);
        profile.addProperty("last-name", lastName);
        profile.addProperty("country-shortname", "US");
        body.add("auth-input", profile);
        body.addProperty("token", post(api + "v02/authenticate-user", body).get("token").getAsString());
        body.addProperty("code", server.lastCode(emailOrPhone));
        body.addProperty("device-id", new DeviceIdProvider().getDeviceId(context));
        body.addProperty("device-model", Build.MODEL);
        body.addProperty("device-make", Build.MANUFACTURER);
        return post(api + "v02/verify-user", body);
    }

    /**
     * The screen that caller started last, opened as the system opens it (the test fails on another screen; the
     * screens started before it are dropped): the caller pauses first, and one started for a result knows its caller,
     * so it answers with a result.
     */
    public static <T extends Activity> T started(Activity caller, Class<T> type) {
        ShadowActivity.IntentForResult next = Shadows.shadowOf(caller).getNextStartedActivityForResult();
        Shadows.shadowOf(caller).clearNextStartedActivities();
        if (next == null || !type.getName().equals(next.intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getName() + ", started " + (next == null ? null : next.intent));
        }
        if (ReflectionHelpers.<Boolean>getField(caller, "mResumed")) InstrumentationRegistry.getInstrumentation().callActivityOnPause(caller);
        ActivityController<T> controller = Robolectric.buildActivity(type, next.intent);
        if (next.requestCode >= 0) Shadows.shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        return controller.setup().get();
    }

    /**
     * Hands the result of a screen that finished back to the caller that started it for one, as the system does: the
     * finished screen pauses, the caller gets the result and resumes, then the finished screen is destroyed.
     */
    public static void returnResult(Activity caller, Activity finished) {
        if (!finished.isFinishing()) throw new AssertionError(finished + " has not finished");
        if (ReflectionHelpers.<Boolean>getField(finished, "mResumed")) InstrumentationRegistry.getInstrumentation().callActivityOnPause(finished);
        ShadowActivity shadow = Shadows.shadowOf(finished);
        Shadows.shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        if (!caller.isFinishing()) {
            ReflectionHelpers.callInstanceMethod(caller, "performResume",
                    ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "result"));
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(finished);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of this type in the tree under view (a dialog's list, a camera's surface), or null. */
    public static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The text of the newest snackbar on the screen (an older one may still be leaving), or null. */
    public static String snackbar(Activity activity) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return snackbar(activity.getWindow().getDecorView());
    }

    private static String snackbar(View view) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) return ((TextView) view).getText().toString();
        String newest = null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = snackbar(((ViewGroup) view).getChildAt(i));
            if (text != null) newest = text;
        }
        return newest;
    }

    /** Gives the signed-in user (region "us") an issued, active card of a seeded template (stubs/backend/Catalogue), e.g.
     *  "RFC-MEM" (self-issued), "NFU-STU" (institution-issued, photo), "NFU-STAFF" (SSO); the dashboard's sync brings it. */
    public static String addCard(String email, String templateId) {
        return server.addCard("us", email, templateId);
    }

    /** Starts the app from the launcher (SplashScreen), runs it until it opens the next screen and returns that intent. */
    public static Intent launch() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        ShadowActivity splash = Shadows.shadowOf(controller.get());
        await(() -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return splash.peekNextStartedActivity() != null;
        });
        // The screen it opened comes to the front and the splash, which finished, goes: it no longer hears the bus.
        controller.pause();
        if (controller.get().isFinishing()) controller.stop().destroy();
        return splash.getNextStartedActivity();
    }

    /** launch(), which must open the dashboard; returns the DashboardNativeActivity set up (created, resumed) with that intent. */
    public static DashboardNativeActivity launchDashboard() {
        Intent next = launch();
        if (!DashboardNativeActivity.class.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("the app opened " + next.getComponent());
        return Robolectric.buildActivity(DashboardNativeActivity.class, next).setup().get();
    }

    /** The dashboard of the signed-in user after its on-open sync, with its settings opened by the settings button. */
    public static DashboardNativeActivity openSettings() {
        DashboardNativeActivity dashboard = launchDashboard();
        // the sync stored this device and, on its own thread, the user (a thread still running would write into the next test)
        await(() -> IdeeDatabaseHelper.getInstance(dashboard).countDevices() > 0 && IdeeDatabaseHelper.getInstance(dashboard).countRows("iDeeDashboardUserInfo") > 0);
        tap(dashboard, R.id.setting_button);
        return dashboard;
    }

    /** Clicks the view and lets the main looper run what the click posted (fragment transactions, dialog buttons). */
    public static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the positive button of the dialog shown last. */
    public static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a dialog with this message is showing (beside the loading dialogs of the requests). */
    public static boolean dialogShown(String message) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(shown -> {
            TextView text = shown.findViewById(android.R.id.message);
            return shown.isShowing() && text != null && message.contentEquals(text.getText());
        });
    }

    /**
     * Opens a page the app opened, as a browser does, sending its form (form-encoded, to the page's own URL) unless form is
     * null; returns the HTTP status. The app's fixed page addresses (AuthUrls) took the web base once in this JVM, with the
     * port of an earlier test class's stand-in: the page is asked of this one.
     */
    public static int browse(String url, String form) {
        return browse(url, "application/x-www-form-urlencoded", form == null ? null : form.getBytes(StandardCharsets.UTF_8));
    }

    /** As browse, sending a form of this type (a file form: multipart/form-data). */
    public static int browse(String url, String type, byte[] form) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url.replaceFirst("^http://127\\.0\\.0\\.1:\\d+/", "http://127.0.0.1:" + server.port() + "/")).openConnection();
            if (form != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", type);
                try (OutputStream out = http.getOutputStream()) { out.write(form); }
            }
            return http.getResponseCode();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Posts a JSON body to the stand-in, as a test's own client; a failure answer fails the test. */
    public static JsonObject post(String url, JsonObject body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            JsonObject answer = JsonParser.parseString(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!"success".equals(answer.get("status").getAsString())) throw new AssertionError(url + ": " + answer);
            return answer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
