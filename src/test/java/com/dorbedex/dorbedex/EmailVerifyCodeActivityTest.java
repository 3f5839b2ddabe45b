/*
 * Starts the e-mail code screen directly with the extras a caller passes, and checks what it
 * leaves behind once the mailed code is typed. The single case first sets up a not-yet-registered
 * account against the test backend with check-user and authenticate-user, and stores the returned
 * auth token and the region in preferences. It then lets the screen finish and checks the stored
 * dashboard marker, the user token and the extra echoed back in the result.
 */
package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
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
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The code screen as the callers that the other screens own start it, with the extras each one sends. */
public class EmailVerifyCodeActivityTest extends BackendTest {
    private final SharedPreferenceData prefs = new SharedPreferenceData();
    private final Context app = RuntimeEnvironment.getApplication();

    /** Opens the code screen for a result (request 33 or 37), types the code mailed to this address and waits for the answer. */
    private EmailVerifyCodeActivity verify(Intent intent, String mailedTo) {
        ActivityController<EmailVerifyCodeActivity> controller = Robolectric.buildActivity(EmailVerifyCodeActivity.class, intent);
        // The calling activity is set before setup, so getCallingActivity is non-null as it is for
        // a screen started for a result.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, DashboardNativeActivity.class));
        EmailVerifyCodeActivity code = controller.setup().get();
        ((EditText) code.findViewById(R.id.verificationInput)).setText(server.lastCode(mailedTo));
        // Nothing is pressed here: typing the code alone must lead the screen to finish.
        await(code::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
        return code;
    }

    private JsonObject body(String... keysAndValues) {
        JsonObject body = new JsonObject();
        // Arguments alternate key and value, so callers pass an even count; with an odd count the
        // last key's index reads past the array.
        for (int i = 0; i < keysAndValues.length; i += 2) body.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return body;
    }

    @Test
    public void aNewAccountFromTheCardFormsLinkIsLoggedInAtOnce() {
        saveRegions();
        String us = server.regionApiBase("us");
        // These two backend calls create the unconfirmed account outside the app, using the auth
        // token that check-user returns under data.
        String token = post(us + "v02/check-user", body("identifier", "eli@example.com")).getAsJsonObject("data").get("auth-token").getAsString();
        post(us + "v02/authenticate-user", body("token", token, "action", "register"));
        prefs.putString(app, "AUTH_TOKEN", token);
        prefs.putString(app, "DEFAULT_REGION", "us");

        EmailVerifyCodeActivity code = verify(new Intent(app, EmailVerifyCodeActivity.class).putExtra("IS_NOT_REGISTERED", true)
                .putExtra("IS_FROM_DEEP_LINKING", true), "eli@example.com");

        // The screen stores the marker with its own key's text as the value.
        assertEquals("SUCCESS_DASHBOARD", prefs.getString(app, "SUCCESS_DASHBOARD"));
        assertEquals(server.userState("us", "eli@example.com").getAsJsonObject("user").get("user-token").getAsString(), prefs.getString(app, "USER_TOKEN"));
        // Reading with a default of false makes this fail if the result intent lacks the
        // not-registered flag.
        assertTrue(shadowOf(code).getResultIntent().getBooleanExtra("IS_NOT_REGISTERED", false));
    }
}
