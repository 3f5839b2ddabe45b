/*
 * Drives the profile's add-phone screen against the test backend and checks both the stored
 * preferences and the server's record of the user. How the account signed in decides the flow. A
 * normal sign-in needs the texted code, entered in PhoneVerifyCodeActivity, before the number is
 * stored. An account made by auto-register in region us stores the number at once with no further
 * screen. Empty and short input is refused with a snackbar, and a number already linked to another
 * account ends in a dialog.
 */
package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.account.SharedPreferenceData;
import app.util.DeviceIdProvider;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** A phone number added from the profile. */
public class AddPhoneFragmentTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    /** The profile's phone row, in the profile that the settings' account row opens; the add-phone screen without a number. */
    static FragmentActivity openPhone() {
        FragmentActivity host = openSettings();
        tap(host, R.id.table_my_accounts);
        tap(host, R.id.phone_action);
        return host;
    }

    /** An account made by SSO's auto-register (it has proved no credential by a code), signed in here. */
    static void signInBySso(String email, String firstName, String lastName) {
        JsonObject body = new JsonObject();
        // The token is one the test server issues for this e-mail in region us, sent with this
        // device's id.
        body.addProperty("sso-token", server.ssoToken("us", "NFU", email));
        body.addProperty("device-id", new DeviceIdProvider().getDeviceId(RuntimeEnvironment.getApplication()));
        // The reply from auto-register is handed to signIn in place of an ordinary sign-in.
        signIn(post(server.regionApiBase("us") + "v02/auto-register", body), email, firstName, lastName);
    }

    private static void submit(FragmentActivity host, String number) {
        ((TextView) host.findViewById(R.id.verificationInput)).setText(number);
        host.findViewById(R.id.submit_button).performClick();
    }

    @Test
    public void aNumberAddedIsVerifiedWithTheTextedCodeAndStored() {
        signIn("ana@example.com", "Ana", "Lee");
        FragmentActivity host = openPhone();

        submit(host, "5551234567");
        // The code screen starts only after the server answers, so the test waits for the next
        // started activity.
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        PhoneVerifyCodeActivity code = started(host, PhoneVerifyCodeActivity.class);
        ((TextView) code.findViewById(R.id.verificationInput)).setText(server.lastCode("+15551234567"));
        await(code::isFinishing);
        // Passes the code screen's result back to the host before the stored values are read.
        returnResult(host, code);

        // The preference keeps the number without its dial code, which is stored separately as
        // "+1"; the server keeps the two joined.
        assertEquals("5551234567", prefs.getString(app, "PHONE_NUMBER"));
        assertEquals("+1", prefs.getString(app, "COUNTRY_PHONE_CODE"));
        assertEquals("+15551234567", server.userState("us", "ana@example.com").getAsJsonObject("user").get("phone").getAsString());
    }

    @Test
    public void anAccountMadeBySsoAddsTheNumberWithoutACode() {
        signInBySso("kim@northfield.example", "Kim", "Park");
        FragmentActivity host = openPhone();

        submit(host, "5559876543");

        await(() -> "5559876543".equals(prefs.getString(app, "PHONE_NUMBER")));
        // No started activity means no code screen opened.
        assertNull(shadowOf(host).peekNextStartedActivity());
        assertEquals("+15559876543", server.userState("us", "kim@northfield.example").getAsJsonObject("user").get("phone").getAsString());
    }

    @Test
    public void anEmptyOrShortNumberIsRefusedAndALinkedOneIsReported() {
        signIn("eve@example.com", "Eve", "Lee");
        // Links this number to another account, so the third submit below hits a number already in
        // use.
        register("+15550001111", "Bo", "Ray");
        FragmentActivity host = openPhone();

        submit(host, "");
        assertEquals(host.getString(R.string.please_enter_phone_number), snackbar(host));
        // Six digits is too short, so this is refused on the screen.
        submit(host, "555123");
        assertEquals(host.getString(R.string.invalid_phone_number_msg), snackbar(host));
        submit(host, "5550001111");
        await(() -> dialogShown(host.getString(R.string.this_phone_number_already_linked)));
        // The linked number stops at the dialog, and no code screen is opened.
        assertNull(shadowOf(host).peekNextStartedActivity());
    }
}
