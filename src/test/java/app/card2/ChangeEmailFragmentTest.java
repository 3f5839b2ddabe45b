/*
 * Checks the profile's e-mail screens against the test server. These screens add an alternate
 * e-mail that is confirmed with a mailed code, and change the primary e-mail once the codes mailed
 * to both the old and new addresses are entered. Each test signs in and opens the profile through
 * openProfile. It then drives the screen's inputs and buttons and waits with await for the
 * asynchronous server replies. Finally it compares the stored preferences, the server's user
 * record from serverUser and the profile's views.
 */
package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.account.SharedPreferenceData;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** Jobs 59-61: an alternate e-mail added, the primary e-mail changed and both codes verified, from the profile. */
public class ChangeEmailFragmentTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the values the app stores after each step, such as EMAIL_ID, USER_TOKEN and
     * ALTERNATE_EMAILS.
     */
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    /** The profile as the settings' account row opens it, after the dashboard's sync stored the profile. */
    private FragmentActivity openProfile() {
        FragmentActivity host = openSettings();
        tap(host, R.id.table_my_accounts);
        return host;
    }

    /**
     * Returns the "user" object of the given account as the test server holds it in the "us"
     * region.
     */
    private static JsonObject serverUser(String email) {
        return server.userState("us", email).getAsJsonObject("user");
    }

    @Test
    public void anAlternateEmailIsAddedWithTheCodeMailedToIt() {
        signIn("ana@example.com", "Ana", "Lee");
        String userToken = prefs.getString(app, "USER_TOKEN");
        FragmentActivity host = openProfile();
        tap(host, R.id.add_email);

        ((TextView) host.findViewById(R.id.edit_email_input)).setText("ana.lee@work.example");
        host.findViewById(R.id.submit_button).performClick();
        // The submit request finishes asynchronously, so the test waits until the code-entry
        // activity has been started.
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        EmailVerifyCodeActivity code = started(host, EmailVerifyCodeActivity.class);
        ((TextView) code.findViewById(R.id.verificationInput)).setText(server.lastCode("ana.lee@work.example"));
        await(code::isFinishing);
        // Hands the finished activity's result back to the profile host so the profile can update.
        returnResult(host, code);

        assertEquals("[\"ana.lee@work.example\"]", prefs.getString(app, "ALTERNATE_EMAILS"));
        assertEquals(userToken, prefs.getString(app, "USER_TOKEN"));  // the session stays
        assertEquals("ana.lee@work.example", serverUser("ana@example.com").getAsJsonArray("alternate-emails").get(0).getAsString());
        // Lets the profile's refresh run on the main thread before its alternate-email view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ana.lee@work.example", ((TextView) host.findViewById(R.id.alternate_emails_text)).getText().toString());
    }

    @Test
    public void anAlternateEmailMustBeValidAndNotAnotherAccounts() {
        signIn("bea@example.com", "Bea", "Lee");
        register("bob@example.com", "Bob", "Ray");
        FragmentActivity host = openProfile();
        tap(host, R.id.add_email);
        TextView input = host.findViewById(R.id.edit_email_input);

        // Submitting with the input still empty is refused with the empty-e-mail message.
        host.findViewById(R.id.submit_button).performClick();
        assertEquals(host.getString(R.string.please_enter_email), snackbar(host));
        // "bob@example" has no domain ending, so it fails the app's format check before reaching
        // the server.
        input.setText("bob@example");
        host.findViewById(R.id.submit_button).performClick();
        assertEquals(host.getString(R.string.please_enter_valid_email_id), snackbar(host));
        input.setText("bob@example.com");
        host.findViewById(R.id.submit_button).performClick();
        // The address belongs to the account registered above, so the server refuses it, and no
        // verification screen is opened.
        await(() -> "Email ID is already linked to another account.".equals(snackbar(host)));
        assertNull(shadowOf(host).peekNextStartedActivity());
    }

    @Test
    public void thePrimaryEmailChangesOnceBothMailedCodesAreVerified() {
        signIn("cal@example.com", "Cal", "Lee");
        FragmentActivity host = openProfile();
        tap(host, R.id.change_email);

        ((TextView) host.findViewById(R.id.edit_email_nput)).setText("cal.lee@new.example");
        host.findViewById(R.id.submit_button).performClick();
        // The code fields appear only after the server has accepted the new address and mailed the
        // codes.
        await(() -> host.findViewById(R.id.edit_new_email_verify_code) != null);
        host.findViewById(R.id.verify_button).performClick();
        // Verifying with both code fields empty is refused locally.
        assertEquals(host.getString(R.string.please_enter_verification_code), snackbar(host));
        ((TextView) host.findViewById(R.id.edit_old_email_verify_code)).setText(server.lastCode("cal.lee@new.example"));  // not the old address's code
        ((TextView) host.findViewById(R.id.edit_new_email_verify_code)).setText(server.lastCode("cal.lee@new.example"));
        host.findViewById(R.id.verify_button).performClick();
        // The old-address field holds the new address's code, so the server refuses the pair and
        // the stored e-mail is left unchanged.
        await(() -> "The verification code is incorrect.".equals(snackbar(host)));
        assertEquals("cal@example.com", prefs.getString(app, "EMAIL_ID"));
        ((TextView) host.findViewById(R.id.edit_old_email_verify_code)).setText(server.lastCode("cal@example.com"));
        host.findViewById(R.id.verify_button).performClick();

        // With each field now holding its own address's code, the change goes through and the
        // stored e-mail becomes the new one.
        await(() -> "cal.lee@new.example".equals(prefs.getString(app, "EMAIL_ID")));
        // The server now files the user under the new address.
        assertEquals("cal.lee@new.example", serverUser("cal.lee@new.example").get("email").getAsString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof ProfileFragment);
        assertEquals("cal.lee@new.example", ((TextView) host.findViewById(R.id.email_text)).getText().toString());
    }
}
