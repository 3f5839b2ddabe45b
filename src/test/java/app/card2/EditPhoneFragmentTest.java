/*
 * Drives the profile's phone screen against the test backend and checks that changing, deleting or
 * emptying a number updates both the PHONE_NUMBER preference and the phone the server stores for
 * the account. Each test signs in, gives the account a number through withPhone, then reopens the
 * phone screen with AddPhoneFragmentTest.openPhone and acts on it. Where the app asks for a code,
 * enterCode waits for the code activity the host started, types the code the server last sent to
 * the given phone or email, and hands the finished activity's result back to that same host so it
 * can complete the change.
 */
package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.account.SharedPreferenceData;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The phone number changed or removed from the profile. */
public class EditPhoneFragmentTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    /** The signed-in account adds the number 555 123 4567 on its phone screen (with the texted code where the account needs one). */
    private void withPhone() {
        FragmentActivity host = AddPhoneFragmentTest.openPhone();
        ((TextView) host.findViewById(R.id.verificationInput)).setText("5551234567");
        host.findViewById(R.id.submit_button).performClick();
        // The wait covers both outcomes of saving: either the app starts a code screen, or it
        // stores the number at once with no code asked.
        await(() -> shadowOf(host).peekNextStartedActivity() != null || "5551234567".equals(prefs.getString(app, "PHONE_NUMBER")));
        // A code is entered only when a screen was started; it is sent to the number in its +1
        // form, while the preference keeps the ten digits alone.
        if (shadowOf(host).peekNextStartedActivity() != null) enterCode(host, "+15551234567", false);
    }

    /** The code screen that the host opened, with the code sent to this address typed (after a resend), handed back to the host. */
    private static void enterCode(FragmentActivity host, String sentTo, boolean resend) {
        // The code screen is started only after the backend answers, so the test must wait for it
        // before taking it from the host.
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        PhoneVerifyCodeActivity code = started(host, PhoneVerifyCodeActivity.class);
        if (resend) {  // the resend asks for a new code as the screen's caller did
            // The first code is kept before the resend so the wait below can tell when a
            // different, newer code has been sent.
            String first = server.lastCode(sentTo);
            code.findViewById(R.id.resend_link).performClick();
            confirmDialog();
            // Without this wait the typed code could be the earlier one rather than the code the
            // resend asked for.
            await(() -> !first.equals(server.lastCode(sentTo)));
        }
        ((TextView) code.findViewById(R.id.verificationInput)).setText(server.lastCode(sentTo));
        // Typing the code is enough to submit it; the screen finishes itself once the code is
        // accepted, and only then does it carry a result.
        await(code::isFinishing);
        // The host acts on the change only when it receives the code screen's result, so the
        // checks that follow depend on this call.
        returnResult(host, code);
    }

    private static String serverPhone(String email) {
        // Reads the phone field of the account's stored user in the "us" region, the server-side
        // half of each test's check.
        return server.userState("us", email).getAsJsonObject("user").get("phone").getAsString();
    }

    @Test
    public void aChangedNumberIsVerifiedWithTheCodeTextedToIt() {
        signIn("ana@example.com", "Ana", "Lee");
        withPhone();
        FragmentActivity host = AddPhoneFragmentTest.openPhone();

        ((TextView) host.findViewById(R.id.edit_phone_input)).setText("5557654321");
        shadowOf(host).clickMenuItem(R.id.edit_phone_menu_item);
        confirmDialog();
        // The resend path is taken here, with the code texted to the new number, not the old one.
        enterCode(host, "+15557654321", true);

        // Locally the number is kept as ten digits; the server keeps the same number with its +1
        // prefix.
        assertEquals("5557654321", prefs.getString(app, "PHONE_NUMBER"));
        assertEquals("+15557654321", serverPhone("ana@example.com"));
    }

    @Test
    public void theDeleteButtonRemovesTheNumberAfterTheCodeMailedToTheAccount() {
        signIn("bea@example.com", "Bea", "Lee");
        withPhone();
        FragmentActivity host = AddPhoneFragmentTest.openPhone();

        tap(host, R.id.delete_button);
        confirmDialog();
        // Deleting asks for a code mailed to the account's address, not one texted to the phone
        // being removed.
        enterCode(host, "bea@example.com", false);

        assertEquals("", prefs.getString(app, "PHONE_NUMBER"));
        assertEquals("", serverPhone("bea@example.com"));
    }

    @Test
    public void anEmptiedNumberIsDroppedFromTheProfile() {
        signIn("cal@example.com", "Cal", "Lee");
        withPhone();
        FragmentActivity host = AddPhoneFragmentTest.openPhone();

        ((TextView) host.findViewById(R.id.edit_phone_input)).setText("");
        shadowOf(host).clickMenuItem(R.id.edit_phone_menu_item);
        // An emptied number needs no code screen; confirming alone clears it, so the test only
        // waits for the preference to empty.
        confirmDialog();

        await(() -> prefs.getString(app, "PHONE_NUMBER").isEmpty());
        assertEquals("", serverPhone("cal@example.com"));
    }

    @Test
    public void anAccountMadeBySsoRemovesItsNumberWithoutACode() {
        AddPhoneFragmentTest.signInBySso("kim@northfield.example", "Kim", "Park");
        withPhone();
        FragmentActivity host = AddPhoneFragmentTest.openPhone();

        tap(host, R.id.delete_button);
        confirmDialog();

        await(() -> prefs.getString(app, "PHONE_NUMBER").isEmpty());
        // No activity was started, which shows this account removed its number without any code
        // screen.
        assertNull(shadowOf(host).peekNextStartedActivity());
        assertEquals("", serverPhone("kim@northfield.example"));
    }
}
