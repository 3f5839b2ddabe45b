package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.account.SharedPreferenceData;
import app.card2.LoginPhoneFragment;
import app.database.IdeeDatabaseHelper;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class LoginEmailPhoneActivityTest extends BackendTest {
    private final SharedPreferenceData prefs = new SharedPreferenceData();
    private final Context app = RuntimeEnvironment.getApplication();

    /** The welcome screen, once it has the regions, opens the sign-in screen. */
    private LoginEmailPhoneActivity openLogin() {
        WelcomeAddIdCard welcome = Robolectric.buildActivity(WelcomeAddIdCard.class).setup().get();
        await(() -> IdeeDatabaseHelper.getInstance(welcome).getRegions().size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        while (shadowOf(welcome).getNextStartedActivity() != null) { }
        welcome.findViewById(R.id.relative_parent_login).performClick();
        return started(welcome, LoginEmailPhoneActivity.class);
    }

    @Test
    public void emailLogInVerifiesTheMailedCodeStoresTheTokensAndOpensTheDashboard() {
        register("ana@example.com", "Ana", "Lee");
        LoginEmailPhoneActivity login = openLogin();
        ((EditText) login.findViewById(R.id.verificationInput)).setText("ana@example.com");
        login.findViewById(R.id.login_button).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        EmailVerifyCodeActivity code = started(login, EmailVerifyCodeActivity.class);

        ((EditText) code.findViewById(R.id.verificationInput)).setText(server.lastCode("ana@example.com"));
        await(code::isFinishing);
        returnResult(login, code);

        assertEquals(DashboardNativeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("SUCCESS_DASHBOARD", prefs.getString(app, "SUCCESS_DASHBOARD"));
        assertEquals(server.userState("us", "ana@example.com").getAsJsonObject("user").get("user-token").getAsString(),
                prefs.getString(app, "USER_TOKEN"));
        assertFalse(prefs.getString(app, "DEVICE_TOKEN").isEmpty());
        assertEquals("ana@example.com", prefs.getString(app, "EMAIL_ID"));
    }

    /** The pager's phone page with this number typed after the default country's code (+1). */
    private View phonePage(LoginEmailPhoneActivity login, String number) {
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            if (f instanceof LoginPhoneFragment) {
                ((EditText) f.getView().findViewById(R.id.verificationInput)).setText(number);
                return f.getView();
            }
        }
        throw new AssertionError("no phone page");
    }

    /** Logs in with the number of a registered account up to the code screen. */
    private PhoneVerifyCodeActivity phoneCodeScreen(LoginEmailPhoneActivity login, String number) {
        register("+1" + number, "Ana", "Lee");
        phonePage(login, number).findViewById(R.id.login_phone_button).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return started(login, PhoneVerifyCodeActivity.class);
    }

    /** The text of the newest snackbar on the screen (an older one may still be leaving). */
    private static String snackbar(Activity activity) {
        return snackbar(activity.getWindow().getDecorView());
    }

    private static String snackbar(View view) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) return ((TextView) view).getText().toString();
        String newest = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = snackbar(((ViewGroup) view).getChildAt(i));
                if (text != null) newest = text;
            }
        }
        return newest;
    }

    private static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void phoneLogInRefusesATooShortNumberThenTheSixthCodeCharacterLogsInAndOpensTheDashboard() {
        LoginEmailPhoneActivity login = openLogin();
        View page = phonePage(login, "555123456");
        page.findViewById(R.id.login_phone_button).performClick();
        assertEquals(0.5f, page.findViewById(R.id.login_phone_button).getAlpha(), 0f);
        assertNull(shadowOf(login).peekNextStartedActivity());

        PhoneVerifyCodeActivity code = phoneCodeScreen(login, "5551234567");
        EditText input = code.findViewById(R.id.verificationInput);
        String sent = server.lastCode("+15551234567");
        input.setText(sent.substring(0, 5));
        assertFalse(code.isFinishing());
        input.append(sent.substring(5));
        await(code::isFinishing);

        assertEquals(DashboardNativeActivity.class.getName(), shadowOf(code).getNextStartedActivity().getComponent().getClassName());
        assertEquals("SUCCESS_DASHBOARD", prefs.getString(app, "SUCCESS_DASHBOARD"));
        assertEquals(server.userState("us", "+15551234567").getAsJsonObject("user").get("user-token").getAsString(),
                prefs.getString(app, "USER_TOKEN"));
    }

    @Test
    public void anUnknownNumberIsNotLinked() {
        LoginEmailPhoneActivity login = openLogin();
        phonePage(login, "5550000000").findViewById(R.id.login_phone_button).performClick();
        await(() -> login.getString(R.string.phone_number_is_not_linked).equals(dialogMessage()));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void aWrongCodeShowsTheServersErrorAndTheResentCodeLogsIn() {
        PhoneVerifyCodeActivity code = phoneCodeScreen(openLogin(), "5557654321");
        String first = server.lastCode("+15557654321");
        ((EditText) code.findViewById(R.id.verificationInput)).setText(first.equals("000000") ? "111111" : "000000");
        await(() -> "The verification code is incorrect.".equals(snackbar(code)));

        code.findViewById(R.id.resend_link).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !first.equals(server.lastCode("+15557654321")));
        await(() -> snackbar(code).startsWith(code.getString(R.string.verification_has_been_resent)));
        ((EditText) code.findViewById(R.id.verificationInput)).setText(server.lastCode("+15557654321"));
        await(code::isFinishing);
        assertEquals("SUCCESS_DASHBOARD", prefs.getString(app, "SUCCESS_DASHBOARD"));
    }
}
