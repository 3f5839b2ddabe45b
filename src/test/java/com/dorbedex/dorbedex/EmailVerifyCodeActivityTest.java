package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.account.SharedPreferenceData;
import app.card2.AddAlternateEmailFragment;
import app.card2.RegionSwitchFragment;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The code screen as the callers that the other screens own start it, with the extras each one sends. */
public class EmailVerifyCodeActivityTest extends BackendTest {
    private final SharedPreferenceData prefs = new SharedPreferenceData();
    private final Context app = RuntimeEnvironment.getApplication();

    /** Opens the code screen for a result (request 33 or 37), types the code mailed to this address and waits for the answer. */
    private EmailVerifyCodeActivity verify(Intent intent, String mailedTo) {
        ActivityController<EmailVerifyCodeActivity> controller = Robolectric.buildActivity(EmailVerifyCodeActivity.class, intent);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, DashboardNativeActivity.class));
        EmailVerifyCodeActivity code = controller.setup().get();
        ((EditText) code.findViewById(R.id.verificationInput)).setText(server.lastCode(mailedTo));
        await(code::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
        return code;
    }

    private JsonObject body(String... keysAndValues) {
        JsonObject body = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) body.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return body;
    }

    @Test
    public void aRegionLogInVerifiesWithTheTokenItHandsInAndKeepsThatRegionsTokens() {
        signIn("ray@example.com", "Ray", "Ng");
        String eu = server.regionApiBase("eu");
        String token = post(eu + "v02/check-user", body("identifier", "ray@example.com")).getAsJsonObject("data").get("auth-token").getAsString();
        post(eu + "v02/authenticate-user", body("token", token, "action", "register", "first-name", "Ray", "last-name", "Ng"));
        prefs.putString(app, "AUTH_TOKEN", "an older token");
        prefs.putString(app, "CURRENT_REGION", "eu");
        prefs.putBoolean(app, "IS_FROM_LOGIN_EMAIL", true);

        verify(new Intent(app, EmailVerifyCodeActivity.class).putExtra("AUTH_TOKEN", token)
                .putExtra("CLASS_TAG", RegionSwitchFragment.ACCOUNT_REGIONS_TITLE), "ray@example.com");

        String euToken = server.userState("eu", "ray@example.com").getAsJsonObject("user").get("user-token").getAsString();
        assertEquals(euToken, prefs.getString(app, "USER_TOKEN"));
        assertEquals(euToken, prefs.getStringOrDefault(app, "USER_TOKEN", "eu"));
        assertFalse(prefs.getBoolean(app, "IS_FROM_LOGIN_EMAIL"));
    }

    @Test
    public void anAlternateEmailsCodeLeavesTheSessionsTokensAsTheyAre() {
        signIn("ida@example.com", "Ida", "Berg");
        String userToken = prefs.getString(app, "USER_TOKEN"), deviceToken = prefs.getString(app, "DEVICE_TOKEN");
        JsonObject sent = post(server.regionApiBase("us") + "v02/authenticate-user", body("user-token", userToken,
                "device-token", deviceToken, "action", "add-alternate-email", "identifier", "ida@work.example"));
        prefs.putString(app, "AUTH_TOKEN", sent.get("token").getAsString());

        EmailVerifyCodeActivity code = verify(new Intent(app, EmailVerifyCodeActivity.class).putExtra("CLASS_TAG", AddAlternateEmailFragment.TAG)
                .putExtra("TEMP_ALTERNATE_EMAIL_ADDRESS", "ida@work.example"), "ida@work.example");

        assertEquals(code.getString(R.string.email_verified), shadowOf(code).getResultIntent().getStringExtra("VERYFY_OTP_SUCCESS_MSG"));
        assertEquals(userToken, prefs.getString(app, "USER_TOKEN"));
        assertEquals(deviceToken, prefs.getString(app, "DEVICE_TOKEN"));
        assertTrue(server.userState("us", "ida@example.com").getAsJsonObject("user").get("alternate-emails").toString().contains("ida@work.example"));
    }

    @Test
    public void aNewAccountFromTheCardFormsLinkIsLoggedInAtOnce() {
        saveRegions();
        String us = server.regionApiBase("us");
        String token = post(us + "v02/check-user", body("identifier", "eli@example.com")).getAsJsonObject("data").get("auth-token").getAsString();
        post(us + "v02/authenticate-user", body("token", token, "action", "register"));
        prefs.putString(app, "AUTH_TOKEN", token);
        prefs.putString(app, "DEFAULT_REGION", "us");

        EmailVerifyCodeActivity code = verify(new Intent(app, EmailVerifyCodeActivity.class).putExtra("IS_NOT_REGISTERED", true)
                .putExtra("IS_FROM_DEEP_LINKING", true), "eli@example.com");

        assertEquals("SUCCESS_DASHBOARD", prefs.getString(app, "SUCCESS_DASHBOARD"));
        assertEquals(server.userState("us", "eli@example.com").getAsJsonObject("user").get("user-token").getAsString(), prefs.getString(app, "USER_TOKEN"));
        assertTrue(shadowOf(code).getResultIntent().getBooleanExtra("IS_NOT_REGISTERED", false));
    }
}
