package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.account.SharedPreferenceData;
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
}
