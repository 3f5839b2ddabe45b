/*
 * Walks the registration screen through its email flows against the test backend. A new email
 * needs a mailed code both before and after the profile step, and the flow ends on the dashboard.
 * Other cases cover an empty email, an existing account that is offered a restore, and an address
 * whose organisation signs in by SSO. The last case reaches registration from the log-in screen
 * and sends gender, country and a camera photo. Child screens are built with started from the
 * intent the parent started, and their results are fed back with returnResult. Results are checked
 * on screen, in the server's stored user and in the saved preferences.
 */
package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belvatro.CountrySelectionList;
import com.camera.overlay.CameraOverlayActivity;
import com.camera.overlay.CameraOverlayActivityTest;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.account.SharedPreferenceData;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class RegistrationActivityTest extends BackendTest {
    private final SharedPreferenceData prefs = new SharedPreferenceData();
    private final Context app = RuntimeEnvironment.getApplication();

    private RegistrationActivity openRegistration() {
        WelcomeAddIdCard welcome = LoginEmailPhoneActivityTest.openWelcome();
        welcome.findViewById(R.id.register_button).performClick();
        return started(welcome, RegistrationActivity.class);
    }

    /** The profile photo's camera entry, a frame from the device's camera, and the camera's result back. */
    private void takePhoto(RegistrationActivity registration) {
        CameraOverlayActivityTest.device();
        registration.findViewById(R.id.profile_image).performClick();
        ListView entries = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The list is found inside the dialog's decor view. Clicking position 0 with no view fires
        // the list's item listener.
        entries.performItemClick(null, 0, 0);
        CameraOverlayActivity camera = started(registration, CameraOverlayActivity.class);
        CameraOverlayActivityTest.capture(camera);
        // The camera's result is handed back to the registration screen, where it becomes the
        // profile photo sent to the server later.
        returnResult(registration, camera);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the mailed code on the code screen that the registration opened and hands its result back. */
    private void enterCode(RegistrationActivity registration, String email) {
        // The code screen is started only after a server round trip, so the test waits until an
        // intent is queued before building it.
        await(() -> shadowOf(registration).peekNextStartedActivity() != null);
        EmailVerifyCodeActivity code = started(registration, EmailVerifyCodeActivity.class);
        ((EditText) code.findViewById(R.id.verificationInput)).setText(server.lastCode(email));
        // A correct code is expected to finish the code screen. Only then is its result passed
        // back to the registration screen.
        await(code::isFinishing);
        returnResult(registration, code);
    }

    @Test
    public void emailRegistrationVerifiesTheCodeCompletesTheProfileAndOpensTheDashboard() {
        RegistrationActivity registration = openRegistration();
        ((EditText) registration.findViewById(R.id.email_verify_text)).setText("new@example.com");
        registration.findViewById(R.id.next_button).performClick();
        // The first code verifies the email before the profile step shows. A second code, after
        // the names, completes the registration.
        enterCode(registration, "new@example.com");

        // Between the two codes, SUCCESS_DASHBOARD is still empty, so the user does not yet count
        // as having reached the dashboard.
        assertEquals("", prefs.getString(app, "SUCCESS_DASHBOARD"));
        assertEquals("new@example.com", text(registration, R.id.email_address_text));
        ((EditText) registration.findViewById(R.id.first_name_text)).setText("Nia");
        ((EditText) registration.findViewById(R.id.last_name_text)).setText("Cole");
        registration.findViewById(R.id.next_button).performClick();
        enterCode(registration, "new@example.com");

        DashboardNativeActivity dashboard = started(registration, DashboardNativeActivity.class);
        // The dashboard fills in the user name asynchronously, hence the wait.
        await(() -> "Nia Cole".equals(text(dashboard, R.id.user_name)));
        assertEquals("SUCCESS_DASHBOARD", prefs.getString(app, "SUCCESS_DASHBOARD"));
        JsonObject user = server.userState("us", "new@example.com").getAsJsonObject("user");
        assertEquals("Nia Cole", user.get("full-name").getAsString());
        // The token saved locally must be the one the server issued for this user.
        assertEquals(user.get("user-token").getAsString(), prefs.getString(app, "USER_TOKEN"));
    }

    @Test
    public void anEmptyEmailIsRefusedAnExistingAccountIsOfferedRestoreAndAnSsoOrganisationOpensItsSignIn() {
        // Creates the account on the server first, so the second email below takes the restore
        // path.
        register("old@example.com", "Oli", "Ray");
        WelcomeAddIdCard welcome = LoginEmailPhoneActivityTest.openWelcome();
        welcome.findViewById(R.id.register_button).performClick();
        RegistrationActivity registration = started(welcome, RegistrationActivity.class);
        registration.findViewById(R.id.next_button).performClick();
        // Next with an empty email is refused with a snackbar.
        assertEquals(registration.getString(R.string.please_enter_email), snackbar(registration));

        ((EditText) registration.findViewById(R.id.email_verify_text)).setText("old@example.com");
        registration.findViewById(R.id.next_button).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Confirming the restore dialog leads to the code screen. A correct code then signs into
        // the existing account, checked through its token.
        confirmDialog();
        enterCode(registration, "old@example.com");
        assertEquals(DashboardNativeActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
        assertEquals(server.userState("us", "old@example.com").getAsJsonObject("user").get("user-token").getAsString(),
                prefs.getString(app, "USER_TOKEN"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        welcome.findViewById(R.id.register_button).performClick();
        RegistrationActivity sso = started(welcome, RegistrationActivity.class);
        ((EditText) sso.findViewById(R.id.email_verify_text)).setText("kim@northfield.example");
        sso.findViewById(R.id.next_button).performClick();
        await(() -> sso.findViewById(R.id.institute_layout).getVisibility() == View.VISIBLE);
        assertEquals("Northfield University", text(sso, R.id.institute_name));
        assertEquals(View.GONE, sso.findViewById(R.id.linear_otp).getVisibility());
        sso.findViewById(R.id.login_button_for_sso).performClick();
        Intent browser = shadowOf(sso).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // SSO sign-in opens a browser URL on the region's web base with the institute id, and the
        // registration screen finishes.
        assertTrue(browser.getDataString().startsWith(server.regionWebBase("us") + "/sso?iid=NFU"));
        assertTrue(sso.isFinishing());
    }

    @Test
    public void profileStepFromTheLogInScreenRefusesAnEmptyNameThenSendsNamesGenderCountryAndTheCameraPhoto() {
        LoginEmailPhoneActivity login = LoginEmailPhoneActivityTest.openLogin();
        ((EditText) login.findViewById(R.id.verificationInput)).setText("pia@example.com");
        // Register on the log-in screen opens registration asynchronously, carrying over the typed
        // email.
        login.findViewById(R.id.register_button).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        RegistrationActivity registration = started(login, RegistrationActivity.class);
        assertEquals("pia@example.com", text(registration, R.id.email_address_text));

        registration.findViewById(R.id.next_button).performClick();
        // Next with blank names is refused before any code is requested.
        assertEquals(registration.getString(R.string.first_name_and_last_name_should_not_be_blank), snackbar(registration));

        registration.findViewById(R.id.gender_linear_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        registration.findViewById(R.id.table_layout_country).performClick();
        CountrySelectionList picker = started(registration, CountrySelectionList.class);
        // The country picker's Canada choice is stored as "CA".
        LoginEmailPhoneActivityTest.choose(picker, "Canada");
        returnResult(registration, picker);
        takePhoto(registration);
        registration.findViewById(R.id.text_accept).performClick();

        ((EditText) registration.findViewById(R.id.first_name_text)).setText("Pia");
        ((EditText) registration.findViewById(R.id.last_name_text)).setText("Moss");
        registration.findViewById(R.id.next_button).performClick();
        enterCode(registration, "pia@example.com");
        // Registration's result goes back to the log-in screen, which then opens the dashboard.
        returnResult(login, registration);

        assertEquals(DashboardNativeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        JsonObject user = server.userState("us", "pia@example.com").getAsJsonObject("user");
        assertEquals("Pia Moss", user.get("full-name").getAsString());
        assertEquals("Female", user.get("gender").getAsString());
        assertEquals("CA", user.get("country-shortname").getAsString());
        // The photo is uploaded, and the user record points at a file under the region's web base.
        assertTrue(user.get("photo").getAsString().startsWith(server.regionWebBase("us") + "/files/"));
        assertEquals(user.get("user-token").getAsString(), prefs.getString(app, "USER_TOKEN"));
    }
}
