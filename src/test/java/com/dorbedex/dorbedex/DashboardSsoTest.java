package com.dorbedex.dorbedex;

import static com.dorbedex.dorbedex.DashboardNativeActivityTest.click;
import static com.dorbedex.dorbedex.DashboardNativeActivityTest.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.zalraro.LinkDispatcherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.account.SharedPreferenceData;
import app.database.IdeeDatabaseHelper;
import io.id123.unionid.BackendTest;

/** An institution's sign-in link (id123://sso?token=) reaching the signed-in user's dashboard (job 31, dialog results). */
public class DashboardSsoTest extends BackendTest {
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    /** The signed-in user has used the dashboard (synced) and left it. */
    private static void usedTheDashboard() {
        DashboardNativeActivity dashboard = launchDashboard();
        IdeeDatabaseHelper db = IdeeDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        await(() -> !db.getUserRegions().isEmpty());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
    }

    /** The user taps the link the institution's sign-in hands back: the dispatcher opens the dashboard with it. */
    private static DashboardNativeActivity tapSsoLink(String token) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("id123://sso?token=" + token)).addCategory(Intent.CATEGORY_BROWSABLE);
        LinkDispatcherActivity dispatcher = Robolectric.buildActivity(LinkDispatcherActivity.class, view).setup().get();
        await(() -> shadowOf(dispatcher).peekNextStartedActivity() != null);
        Intent next = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(DashboardNativeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DashboardNativeActivity.class, next).setup().get();
    }

    /** A sign-in with one of the user's own e-mails activates the SSO card (activate-cards-with-token) and keeps its token. */
    @Test
    public void aSignInWithTheUsersEmailActivatesTheSsoCard() {
        String email = "carla.diaz@northfield.example";
        signIn(email, "Carla", "Diaz");
        addCard(email, "NFU-STAFF");  // issued, waiting for the staff member's sign-in
        usedTheDashboard();

        tapSsoLink(server.ssoToken("us", "NFU", email));

        IdeeDatabaseHelper db = IdeeDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        await(() -> db.getSsoToken("NFU") != null);
        JsonElement card = server.userState("us", email).getAsJsonArray("cards").get(0);
        assertTrue(card.getAsJsonObject().getAsJsonObject("card-design").get("card-active").getAsBoolean());
    }

    /** The SSO sign-in and its dialog results: a sign-in with another e-mail links it (update-user "add-alternate-email"); OK on the notice checks the SSO card. */
    @Test
    public void aSignInWithAnotherEmailLinksItAndChecksTheCard() {
        signIn("dana@example.com", "Dana", "Reyes");
        prefs.putString(RuntimeEnvironment.getApplication(), "SSO_TEMPLATE_ID", "NFU-STAFF");  // the card the sign-in was started for
        prefs.putString(RuntimeEnvironment.getApplication(), "SSO_INSTITUTE_ID", "NFU");
        usedTheDashboard();

        DashboardNativeActivity dashboard = tapSsoLink(server.ssoToken("us", "NFU", "dana.reyes@northfield.example"));

        await(() -> latestAlert() != null && ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString().contains("dana.reyes@northfield.example"));
        assertTrue(prefs.getList("ALTERNATE_EMAILS").contains("dana.reyes@northfield.example"));
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);

        await(() -> server.userState("us", "dana@example.com").getAsJsonArray("cards").size() == 1);
    }
}
