/*
 * Drives the welcome screen under Robolectric against the test backend and checks where each of
 * its taps leads: the root warning, registration and learn-more, the e-mail invite sheet, contact
 * sales and the about page, the camera permission answer, and results that finish the screen. Most
 * tests go through open. It sets up the activity, waits until the region catalogue and a default
 * region are stored, lets two seconds of main-looper time pass and drains every activity it
 * started. tap then moves the looper one more second before each click and returns the next
 * started intent, or null when the click started none.
 */
package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.camera.overlay.CameraOverlayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.account.SharedPreferenceData;
import app.card2.AboutFragment;
import app.database.IdeeDatabaseHelper;
import app.util.AppUtils;
import app.util.PermissionRequester;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class WelcomeAddIdCardTest extends BackendTest {
    /**
     * The Robolectric application, used where a context is needed before any activity exists:
     * preferences, permission grants and the package name.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The welcome screen once its region catalogue is stored; taps on it are a second apart. */
    private WelcomeAddIdCard open(Intent intent) {
        WelcomeAddIdCard welcome = Robolectric.buildActivity(WelcomeAddIdCard.class, intent).setup().get();
        // Both waits must hold before the screen counts as ready, and the region list must hold
        // exactly two entries; a catalogue of any other size keeps this condition false.
        await(() -> IdeeDatabaseHelper.getInstance(welcome).getRegions().size() == 2);
        await(() -> !new SharedPreferenceData().getString(welcome, "DEFAULT_REGION").isEmpty());
        // Two seconds of looper time run the work posted during startup, so any activities it
        // launches are queued now and not during a later tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Drains every intent started during setup, so a tap's getNextStartedActivity returns only
        // what that tap started.
        while (shadowOf(welcome).getNextStartedActivity() != null) { }
        return welcome;
    }

    private static Intent tap(WelcomeAddIdCard welcome, int id) {
        // Idling before the click keeps consecutive taps a second apart, which is the spacing open
        // promises.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        welcome.findViewById(id).performClick();
        // Null here means the click started no activity, which the e-mail invite test relies on.
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void aRootedDeviceIsWarned() {
        ShadowBuild.setTags("release-keys,test-keys"); // RootDetector reads a test-keys build as rooted
        // Built directly instead of through open, since this test needs only the dialog and not
        // the stored regions.
        WelcomeAddIdCard welcome = Robolectric.buildActivity(WelcomeAddIdCard.class).setup().get();

        String warning = welcome.getString(R.string.rooted_phone_device);

        await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(shown -> { // beside the region call's loading dialog
            TextView message = shown.findViewById(android.R.id.message);
            // contentEquals compares the expected String with the dialog's CharSequence text,
            // which need not be a String itself.
            return message != null && warning.contentEquals(message.getText());
        }));
    }

    @Test
    public void registerOpensRegistrationAndTheRegisterRowItsLearnMorePageWithTheAppVersion() {
        WelcomeAddIdCard welcome = open(null);

        assertEquals(RegistrationActivity.class.getName(), tap(welcome, R.id.register_button).getComponent().getClassName());

        Intent learnMore = tap(welcome, R.id.relative_parent_register);
        assertEquals(Intent.ACTION_VIEW, learnMore.getAction());
        // Only the suffix is checked, so the host part may vary; the URL is also the assertion
        // message, so a mismatch prints it.
        assertTrue(learnMore.getDataString(), learnMore.getDataString().endsWith("/learn-more?app=proacme&device-type=android&app-version=1.1.32"));
        // The learn-more URL must answer 200 when passed to browse.
        assertEquals(200, browse(learnMore.getDataString(), null));
    }

    @Test
    public void anEmailInviteShowsTheAddressAndOpensTheMailApp() {
        // The address is stored before the screen opens, so the invite sheet has it to show.
        new SharedPreferenceData().putString(app, "EMAIL_ID", "sam@example.com");
        WelcomeAddIdCard welcome = open(null);

        // This tap opens a sheet on the same screen and starts no activity, hence the null.
        assertEquals(null, tap(welcome, R.id.relative_received_an_email_invite));

        View sheet = welcome.findViewById(R.id.linear_email_selection_popup);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertTrue(((TextView) welcome.findViewById(R.id.text_sent_email)).getText().toString().contains("sam@example.com"));
        Intent mail = tap(welcome, R.id.button_open_email);
        // The mail intent carries the app-email category on its selector, not on itself.
        assertTrue(mail.getSelector().hasCategory(Intent.CATEGORY_APP_EMAIL));
        assertEquals(View.GONE, sheet.getVisibility());
    }

    @Test
    public void contactSalesOpensTheSalesPageAndTheMenuTheAppInfo() {
        WelcomeAddIdCard welcome = open(null);

        // The two contact-sales entries open different URLs: the text link has no query, while the
        // row adds the app parameter.
        assertEquals("https://acme.example/app/contact-sales", tap(welcome, R.id.text_contact_sales).getDataString());
        assertEquals("https://acme.example/app/contact-sales?app=proacme", tap(welcome, R.id.relative_parent_contact_sales).getDataString());

        tap(welcome, R.id.menu_icon);
        // A plain idle runs the fragment change the menu tap posted before the container is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof AboutFragment);
        assertEquals(View.GONE, welcome.findViewById(R.id.layout_welcome_menu).getVisibility());
    }

    @Test
    public void theCameraAnswerOpensTheCameraOrOnARefusalTheAppsSettings() {
        WelcomeAddIdCard welcome = open(null);
        new PermissionRequester(welcome, true); // a photo screen over the welcome screen asks for the camera
        // Building the requester is enough to issue the camera request; the code it used is read
        // back, and the answers below are fed in under that code.
        assertEquals(8, shadowOf(welcome).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The shadow grant matches the granted result handed to onRequestPermissionsResult, which
        // the test calls directly in place of the system.
        welcome.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(CameraOverlayActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(2, camera.requestCode);
        // Leftover starts are drained, so the settings intent is the next one after the refusal.
        while (shadowOf(welcome).getNextStartedActivity() != null) { }

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        welcome.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // The settings intent is read only after confirmDialog has answered the dialog the refusal
        // brings up.
        confirmDialog();
        Intent settings = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is aimed at this app's own package through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void aFinishedLogInOrEmailCheckItWasOpenedForEndsTheWelcomeScreen() {
        // A card link opens the welcome screen for a log-in (REQUEST_CODE 26); the log-in's success closes it.
        WelcomeAddIdCard forLogIn = open(new Intent(app, WelcomeAddIdCard.class).putExtra("REQUEST_CODE", 26));
        // Going through tap gives the log-in row the same one-second spacing; its start is then
        // read back with its request code.
        tap(forLogIn, R.id.relative_parent_login);
        ShadowActivity.IntentForResult logIn = shadowOf(forLogIn).getNextStartedActivityForResult();
        assertEquals(26, logIn.requestCode);
        // receiveResult delivers RESULT_OK for that request as if the log-in screen had returned.
        shadowOf(forLogIn).receiveResult(logIn.intent, android.app.Activity.RESULT_OK, null);
        assertTrue(forLogIn.isFinishing());

        // A card screen over the welcome screen checks the e-mail (request 37); its success goes on to the dashboard.
        WelcomeAddIdCard welcome = open(null);
        AppUtils.startActivityForResultWithExtra(welcome, EmailVerifyCodeActivity.class, new Bundle(), "CLASS_TAG", "CardDetailFragment", 37, true);
        ShadowActivity.IntentForResult check = shadowOf(welcome).getNextStartedActivityForResult();
        // Other starts are drained, so the only activity started after the result is the one the
        // result causes.
        while (shadowOf(welcome).getNextStartedActivity() != null) { }
        shadowOf(welcome).receiveResult(check.intent, android.app.Activity.RESULT_OK, null);
        assertEquals(DashboardNativeActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
