/*
 * Drives the sign-in screen under Robolectric from the welcome screen on, against the test
 * backend. It covers e-mail and phone log-ins with their input checks, the code screens, and what
 * the dashboard stores after its sync. It also covers the privacy page over the pager, an unknown
 * number, wrong and resent codes, and the country picker. openWelcome waits until two regions are
 * in the database before anything is clicked, and openLogin builds on it; both are static so they
 * can be called from outside. Each flow takes a started screen with started and passes a finished
 * screen's result back to its caller with returnResult.
 */
package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import app.account.SharedPreferenceData;
import app.card2.LoginPhoneFragment;
import app.card2.WebPageFragment;
import app.database.IdeeDatabaseHelper;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.belvatro.CountrySelectionList;

public class LoginEmailPhoneActivityTest extends BackendTest {
    private final SharedPreferenceData prefs = new SharedPreferenceData();
    private final Context app = RuntimeEnvironment.getApplication();

    /** The welcome screen once it has loaded the regions. */
    static WelcomeAddIdCard openWelcome() {
        WelcomeAddIdCard welcome = Robolectric.buildActivity(WelcomeAddIdCard.class).setup().get();
        // The wait ends only when exactly two regions are stored.
        await(() -> IdeeDatabaseHelper.getInstance(welcome).getRegions().size() == 2);
        // Runs whatever the welcome screen scheduled within two seconds of starting, before
        // callers click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return welcome;
    }

    /** The welcome screen's log-in opens the sign-in screen. */
    public static LoginEmailPhoneActivity openLogin() {
        WelcomeAddIdCard welcome = openWelcome();
        welcome.findViewById(R.id.relative_parent_login).performClick();
        return started(welcome, LoginEmailPhoneActivity.class);
    }

    @Test
    public void emailLogInRefusesAMistypedAddressAndAnEmptyCodeThenTheMailedCodeOpensTheDashboardWithTheSyncedUser() {
        register("ana@example.com", "Ana", "Lee");
        LoginEmailPhoneActivity login = openLogin();
        ((EditText) login.findViewById(R.id.verificationInput)).setText("ana@example");
        // An address without a top-level part is refused with a snackbar, before any code screen
        // starts.
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.please_enter_valid_email_id), snackbar(login));
        // Its time runs out (3 s) before the code screen shows its own: a snackbar waiting behind another is held only
        // weakly by Material's SnackbarManager, so a garbage collection in between dropped it in long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((EditText) login.findViewById(R.id.verificationInput)).setText("ana@example.com");
        // A valid address leads to a backend round trip, so the code screen is awaited rather than
        // taken at once.
        login.findViewById(R.id.login_button).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        EmailVerifyCodeActivity code = started(login, EmailVerifyCodeActivity.class);

        // Verify with nothing typed shows the enter-code snackbar.
        code.findViewById(R.id.verify_button).performClick();
        assertEquals(code.getString(R.string.please_enter_verification_code), snackbar(code));
        ((EditText) code.findViewById(R.id.verificationInput)).setText(server.lastCode("ana@example.com"));
        // The mailed code alone makes the screen finish; its result then goes back to the login
        // screen, which starts the dashboard.
        await(code::isFinishing);
        returnResult(login, code);

        DashboardNativeActivity dashboard = started(login, DashboardNativeActivity.class);
        // The name view is awaited because it fills in only after the dashboard's sync.
        await(() -> "Ana Lee".equals(((TextView) dashboard.findViewById(R.id.user_name)).getText().toString()));
        assertEquals("SUCCESS_DASHBOARD", prefs.getString(app, "SUCCESS_DASHBOARD"));
        assertEquals(server.userState("us", "ana@example.com").getAsJsonObject("user").get("user-token").getAsString(),
                prefs.getString(app, "USER_TOKEN"));
        assertFalse(prefs.getString(app, "DEVICE_TOKEN").isEmpty());
        assertEquals("ana@example.com", prefs.getString(app, "EMAIL_ID"));
    }

    /** The pager's phone page with this number typed after the default country's code (+1). */
    private View phonePage(LoginEmailPhoneActivity login, String number) {
        // Searches the attached fragments for the phone page instead of paging to it, so the page
        // must already have its view.
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            if (f instanceof LoginPhoneFragment) {
                ((EditText) f.getView().findViewById(R.id.verificationInput)).setText(number);
                return f.getView();
            }
        }
        // Fails the test outright when no phone page is attached, instead of returning null.
        throw new AssertionError("no phone page");
    }

    /** Logs in with the number of a registered account up to the code screen. */
    private PhoneVerifyCodeActivity phoneCodeScreen(LoginEmailPhoneActivity login, String number) {
        // Registers with the +1 prefix that the phone page puts before the typed digits, so the
        // account matches the number it sends.
        register("+1" + number, "Ana", "Lee");
        phonePage(login, number).findViewById(R.id.login_phone_button).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return started(login, PhoneVerifyCodeActivity.class);
    }

    private static String dialogMessage() {
        // Gives null both when no dialog has been shown and when the latest one has no message
        // view, so waits on it keep polling.
        TextView message = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void phoneLogInRefusesATooShortNumberThenTheSixthCodeCharacterLogsInAndTheDashboardStoresTheSyncedProfile() {
        LoginEmailPhoneActivity login = openLogin();
        // Nine digits fall short of the default country's length, so the button stays dimmed at
        // half alpha and the click starts nothing.
        View page = phonePage(login, "555123456");
        page.findViewById(R.id.login_phone_button).performClick();
        assertEquals(0.5f, page.findViewById(R.id.login_phone_button).getAlpha(), 0f);
        assertNull(shadowOf(login).peekNextStartedActivity());

        PhoneVerifyCodeActivity code = phoneCodeScreen(login, "5551234567");
        assertEquals("Please enter the temporary verification code sent to +15551234567",
                ((TextView) code.findViewById(R.id.phone_verify_text)).getText().toString());
        EditText input = code.findViewById(R.id.verificationInput);
        String sent = server.lastCode("+15551234567");
        // Five characters of the code leave the screen open; appending the sixth makes it verify
        // without a button press.
        input.setText(sent.substring(0, 5));
        assertFalse(code.isFinishing());
        input.append(sent.substring(5));
        await(code::isFinishing);
        returnResult(login, code);

        started(login, DashboardNativeActivity.class);
        await(() -> "5551234567".equals(prefs.getString(app, "PHONE_NUMBER")));  // without the dial code of the account's country
        assertEquals("Ana", prefs.getString(app, "USER_FIRST_NAME"));
        assertEquals("SUCCESS_DASHBOARD", prefs.getString(app, "SUCCESS_DASHBOARD"));
        assertEquals(server.userState("us", "+15551234567").getAsJsonObject("user").get("user-token").getAsString(),
                prefs.getString(app, "USER_TOKEN"));
    }

    @Test
    public void aPhoneLogInThatTheDirectoryAsksForStoresTheSyncedProfileAndGoesBackToIt() {
        // With both shared flags set before the login screen opens, the log-in ends by finishing
        // that screen and starting nothing, while the profile is still stored.
        AppState.getSharedInstance().setNewsSubscribed(true);
        AppState.getSharedInstance().setVerified(true);
        LoginEmailPhoneActivity login = openLogin();
        PhoneVerifyCodeActivity code = phoneCodeScreen(login, "5550001111");
        ((EditText) code.findViewById(R.id.verificationInput)).setText(server.lastCode("+15550001111"));
        await(code::isFinishing);
        returnResult(login, code);

        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals("Ana", prefs.getString(app, "USER_FIRST_NAME"));
        assertEquals("Lee", prefs.getString(app, "USER_LAST_NAME"));
        assertEquals("5550001111", prefs.getString(app, "PHONE_NUMBER"));
    }

    @Test
    public void thePhonePagesPrivacyLinkShowsThePolicyOverThePagerAndBackReturnsToTheLogIn() {
        LoginEmailPhoneActivity login = openLogin();
        // An empty number is enough, since the privacy link needs no input.
        phonePage(login, "").findViewById(R.id.text_by_click_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The policy shows as a fragment in the activity's container with the pager hidden; back
        // removes it and restores both the pager and the title.
        Fragment shown = login.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        assertTrue(shown instanceof WebPageFragment);
        assertEquals(login.getString(R.string.privacy_policy_native_content),
                ((TextView) shown.getView().findViewById(R.id.native_content)).getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.pager).getVisibility());
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.pager).getVisibility());
        assertEquals(login.getString(R.string.log_in), login.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void anUnknownNumberIsNotLinked() {
        LoginEmailPhoneActivity login = openLogin();
        // No account is registered for this number, so the dialog awaited below appears and no
        // code screen starts.
        phonePage(login, "5550000000").findViewById(R.id.login_phone_button).performClick();
        await(() -> login.getString(R.string.phone_number_is_not_linked).equals(dialogMessage()));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void anEmptyCodeIsRefusedAWrongOneShowsTheServersErrorAndTheResentCodeLogsIn() {
        PhoneVerifyCodeActivity code = phoneCodeScreen(openLogin(), "5557654321");
        String first = server.lastCode("+15557654321");
        code.findViewById(R.id.verify_button).performClick();
        assertEquals(code.getString(R.string.please_enter_verification_code), snackbar(code));
        ((EditText) code.findViewById(R.id.verificationInput)).setText(first.equals("000000") ? "111111" : "000000");
        // The snackbar shows the backend's error text unchanged, so it is compared as a literal.
        await(() -> "The verification code is incorrect.".equals(snackbar(code)));

        // Resend asks for confirmation first; the wait then polls until the backend holds a code
        // different from the first one.
        code.findViewById(R.id.resend_link).performClick();
        confirmDialog();
        await(() -> !first.equals(server.lastCode("+15557654321")));
        await(() -> snackbar(code).startsWith(code.getString(R.string.verification_has_been_resent)));
        ((EditText) code.findViewById(R.id.verificationInput)).setText(server.lastCode("+15557654321"));
        await(code::isFinishing);
        assertEquals("SUCCESS_DASHBOARD", prefs.getString(app, "SUCCESS_DASHBOARD"));
    }

    /** Touches the picker's side bar at the country's first letter and taps the country's row. */
    public static void choose(CountrySelectionList picker, String country) {
        View bar = picker.findViewById(R.id.sideBar);
        // Maps the letter to the centre of its band on a 26-letter side bar; for example, G is
        // index 6, so y is 6.5/26 of the bar's height. The bar must already be laid out with a
        // non-zero height.
        float y = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(country.charAt(0)) + 0.5f) * bar.getHeight() / 26;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point select that letter's section; idling lets the list scroll
        // so that the country's row exists as a child view.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        row(picker.findViewById(R.id.country_listview), country).performClick();
    }

    private static View row(View view, String country) {
        // Depth-first search for the row layout whose name matches exactly; it returns null when
        // the row is not among the current children, and the click below then throws.
        if (view.getId() == R.id.linearLayout && country.equals(((TextView) view.findViewById(R.id.country_name)).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), country);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theCountryPickerListsTheAssetsCountriesAndThePhonePageTakesTheChosenCodeAndLength() {
        LoginEmailPhoneActivity login = openLogin();
        View page = phonePage(login, "301234567");
        page.findViewById(R.id.linear_select_country).performClick();
        CountrySelectionList picker = started(login, CountrySelectionList.class);
        // The picker lists 243 countries, read from its assets.
        assertEquals(243, ((StickyListHeadersListView) picker.findViewById(R.id.country_listview)).getAdapter().getCount());
        choose(picker, "Germany");
        // The result holds the country code, dial prefix, number length and name, in that order.
        assertEquals(Arrays.asList("DE", "+49", "10", "Germany"), shadowOf(picker).getResultIntent().getStringArrayListExtra("KEY_ARRAY_DATA"));
        returnResult(login, picker);

        assertEquals("+49", ((TextView) page.findViewById(R.id.country_code)).getText().toString());
        // After switching to Germany, whose length is 10, the nine typed digits leave the button
        // dimmed; one more digit makes ten and brings it to full alpha.
        assertEquals(0.5f, page.findViewById(R.id.login_phone_button).getAlpha(), 0f);
        ((EditText) page.findViewById(R.id.verificationInput)).append("8");
        assertEquals(1f, page.findViewById(R.id.login_phone_button).getAlpha(), 0f);
    }
}
