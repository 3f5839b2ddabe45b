package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.account.SharedPreferenceData;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The SMS code screen as the phone settings start it for a new number. */
public class PhoneVerifyCodeActivityTest extends BackendTest {
    private final SharedPreferenceData prefs = new SharedPreferenceData();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aNewNumbersResentCodeComesThroughTheAddCredentialRequestAndAddsTheNumber() {
        signIn("lou@example.com", "Lou", "Park");
        JsonObject body = new JsonObject();
        body.addProperty("user-token", prefs.getString(app, "USER_TOKEN"));
        body.addProperty("device-token", prefs.getString(app, "DEVICE_TOKEN"));
        body.addProperty("action", "add-credential");
        body.addProperty("identifier", "+15552223333");
        prefs.putString(app, "AUTH_TOKEN", post(server.regionApiBase("us") + "v02/authenticate-user", body).get("token").getAsString());
        AppState.getSharedInstance().setTitle("add-credential");
        String first = server.lastCode("+15552223333");

        ActivityController<PhoneVerifyCodeActivity> controller = Robolectric.buildActivity(PhoneVerifyCodeActivity.class,
                new Intent(app, PhoneVerifyCodeActivity.class).putExtra("PHONE_NUMBER_BUNDLE_KEY", "+15552223333")
                        .putExtra("CLASS_TAG", "EditPhoneFragmentForEditPhone"));
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, DashboardNativeActivity.class));
        PhoneVerifyCodeActivity code = controller.setup().get();
        code.findViewById(R.id.resend_link).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !first.equals(server.lastCode("+15552223333")));
        await(() -> (code.getString(R.string.verification_has_been_resent) + " +15552223333").equals(snackbar(code)));

        ((EditText) code.findViewById(R.id.verificationInput)).setText(server.lastCode("+15552223333"));
        await(code::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
        assertEquals("+15552223333", server.userState("us", "lou@example.com").getAsJsonObject("user").get("phone").getAsString());
    }
}
