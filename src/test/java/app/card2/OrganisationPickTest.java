package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvatro.CountrySelectionList;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.LoginEmailPhoneActivityTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.account.SharedPreferenceData;
import app.database.IdeeDatabaseHelper;
import io.id123.unionid.R;

/** Picking an organisation from the results — another region's, an SSO one, or one of the user's own region. */
public class OrganisationPickTest extends AddCardFlow {
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    /** Taps the first organisation of the results without waiting for another screen (a dialog may answer first). */
    private static void tapFirst(Fragment results) {
        ListView list = organisations(results);
        list.getAdapter().getView(0, null, list).findViewById(R.id.linear_org_parent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An organisation of another region asks to register there; the code mailed for it logs in, then its card opens. */
    @Test
    public void anOrganisationOfAnotherRegionRegistersTheUserThereThenOpensItsCard() {
        Fragment search = openSearch("gil@example.com");
        search.getView().findViewById(R.id.country_input).performClick();
        CountrySelectionList picker = started(dashboard, CountrySelectionList.class);
        LoginEmailPhoneActivityTest.choose(picker, "Germany");
        returnResult(dashboard, picker);
        Fragment results = search(search, "Aurora");

        tapFirst(results);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(dashboard.getString(R.string.organization_region_register_dialog_message, "Europe"),
                ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        dialog.findViewById(R.id.btn_continue).performClick();
        await(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        EmailVerifyCodeActivity code = started(dashboard, EmailVerifyCodeActivity.class);
        ((EditText) code.findViewById(R.id.verificationInput)).setText(server.lastCode("gil@example.com"));
        await(code::isFinishing);
        returnResult(dashboard, code);

        Fragment form = after(results);
        assertTrue(form instanceof CardEditFragment);
        assertEquals("Aurora Club Card", ((TextView) form.getView().findViewById(R.id.institute_name)).getText().toString());
        assertEquals("eu", prefs.getString(dashboard, "DEFAULT_REGION"));
        assertEquals(server.userState("eu", "gil@example.com").getAsJsonObject("user").get("user-token").getAsString(),
                prefs.getString(dashboard, "USER_TOKEN"));
    }

    /** An SSO organisation first sends the user to its sign-in; once signed in, the card is checked with that sign-in. */
    @Test
    public void anSsoOrganisationSignsInFirstThenChecksTheCardWithTheSignIn() {
        Fragment results = search(openSearch("ana.lee@orchard-health.example"), "Orchard");
        tapFirst(results);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signIn.getAction());
        assertTrue(signIn.getDataString(), signIn.getDataString().startsWith(server.regionWebBase("us") + "/sso?iid=OHC"));

        // The sign-in's link back is handled as the app does (job 31): the SSO token kept for the institution.
        IdeeDatabaseHelper.getInstance(dashboard).saveSsoDetail("OHC", server.ssoToken("us", "OHC", "ana.lee@orchard-health.example"), "", "ana.lee@orchard-health.example", "OK", "");
        tapFirst(results);
        Fragment form = after(results);
        assertTrue(form instanceof CardEditFragment);
        assertEquals("H5001", ((TextView) rows(form, R.id.rv_confirmation_fields).get(2).findViewById(R.id.tv_field_value)).getText().toString());
    }
}
