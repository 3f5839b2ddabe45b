/*
 * Drives the account-regions screen, opened from settings, against the backend to check how a
 * signed-in user switches to another region or logs into one. Each test signs in, creates a second
 * region's account with register, and in one case stores that region's tokens and user row as an
 * earlier log-in would have left them. It then opens the region list through openRegions and taps
 * rows by their shown name. A log-in passes through the mailed code on EmailVerifyCodeActivity,
 * whose result is handed back to the host; the tests then read the preferences, the database's
 * device and user rows, and the snackbar.
 */
package app.card2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.EmailVerifyCodeActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.account.SharedPreferenceData;
import app.account.UserProfile;
import app.database.IdeeDatabaseHelper;
import app.region.RegionListFragment;
import app.util.AppUtils;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class RegionSwitchFragmentTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    /** The account regions, as the settings' regions row opens them, once the user's regions are listed. */
    private FragmentActivity openRegions(int listed) {
        // The list fills only after the user's regions are fetched, so it waits for the expected
        // count, for example 2 when the user has accounts in us and eu.
        FragmentActivity host = openSettings();
        tap(host, R.id.table_layout_account_regions);
        await(() -> regions(host).getAdapter().getItemCount() == listed);
        return host;
    }

    /** A view of the screen shown (the dashboard has lists of these ids of its own). */
    private static <V extends View> V shown(FragmentActivity host, int id) {
        // Looks only inside the fragment in FragmentContainer, so an id such as recycler_view
        // resolves in the shown screen and not in the dashboard's own lists.
        return host.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer).requireView().findViewById(id);
    }

    private static RecyclerView regions(FragmentActivity host) {
        return shown(host, R.id.recycler_view);
    }

    private static void tapRegion(FragmentActivity host, String name) {
        RecyclerView regions = regions(host);
        // Measuring and laying out at a fixed size makes the RecyclerView bind its rows; without a
        // layout pass getChildCount is 0 and no region would ever match.
        regions.measure(0, 0);
        regions.layout(0, 0, 1000, 2000);
        for (int i = 0; i < regions.getChildCount(); i++) {
            View row = regions.getChildAt(i);
            // Clicks the first row whose shown name equals the given one, such as "Europe", and
            // stops there.
            if (name.equals(((TextView) row.findViewById(R.id.tv_card_name)).getText().toString())) { row.performClick(); return; }
        }
        throw new AssertionError("no region " + name);
    }

    private static void pickEmail(FragmentActivity host, String email) {
        ListView emails = shown(host, R.id.lv_email);
        for (int i = 0; i < emails.getAdapter().getCount(); i++) {
            // The ListView is never laid out, so each row is built through the adapter, and the
            // adapter's item is compared with the address rather than the row's text.
            View row = emails.getAdapter().getView(i, null, emails);
            if (email.equals(emails.getAdapter().getItem(i))) { row.findViewById(R.id.tv_email).performClick(); return; }
        }
        throw new AssertionError("no e-mail " + email);
    }

    @Test
    public void loggingIntoAnotherRegionWithTheMailedCodeLandsInIt() {
        signIn("ana@example.com", "Ana", "Lee");
        String usToken = prefs.getString(app, "USER_TOKEN");
        // The eu account exists only on the backend; the device holds no eu tokens, so tapping
        // Europe leads to the e-mail pick and the mailed code.
        String euToken = register("eu", "ana@example.com", "Ana", "Lee").get("user-token").getAsString();
        FragmentActivity host = openRegions(2);

        tapRegion(host, "Europe");
        pickEmail(host, "ana@example.com");
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        EmailVerifyCodeActivity code = started(host, EmailVerifyCodeActivity.class);
        ((TextView) code.findViewById(R.id.verificationInput)).setText(server.lastCode("ana@example.com"));
        await(code::isFinishing);
        returnResult(host, code);

        // Waiting for the eu device row makes sure the sync after the log-in has finished before
        // the preferences are read.
        await(() -> IdeeDatabaseHelper.getInstance(app).getDevicesByRegion("eu").size() == 1);
        assertEquals("eu", prefs.getString(app, "DEFAULT_REGION"));
        assertEquals("", prefs.getString(app, "CURRENT_REGION"));
        assertEquals(euToken, prefs.getString(app, "USER_TOKEN"));
        // The us token stays stored under its region, so switching back to us needs no new log-in.
        assertEquals(usToken, prefs.getStringForRegion(app, "USER_TOKEN", "us"));
        assertEquals(host.getString(R.string.active_region_change_to, "Europe"), snackbar(host));
        assertEquals(AppUtils.getDeviceName(), IdeeDatabaseHelper.getInstance(app).getDevicesByRegion("eu").get(0).getModel());
    }

    @Test
    public void aRegionLoggedIntoHereIsSwitchedToAtOnce() {
        signIn("bea@example.com", "Bea", "Lee");
        String usToken = prefs.getString(app, "USER_TOKEN");
        JsonObject eu = register("eu", "bea@example.com", "Bea", "Lee");  // logged into on this device before: its tokens and user row
        // These stored eu tokens and the saved user row are what let a tap on Europe switch at
        // once, with no code screen.
        prefs.putStringForRegion(app, "USER_TOKEN", eu.get("user-token").getAsString(), "eu");
        prefs.putStringForRegion(app, "DEVICE_TOKEN", eu.get("device-token").getAsString(), "eu");
        JsonObject euSync = post(server.regionApiBase("eu") + "v02/sync-user-data", eu);
        IdeeDatabaseHelper.getInstance(app).saveUser(new Gson().fromJson(euSync.get("user"), UserProfile.class), null, "eu");
        FragmentActivity host = openRegions(2);

        tapRegion(host, "Europe");
        // The snackbar and preferences are read straight after the tap, with no wait, because this
        // switch completes within the click.
        assertEquals(host.getString(R.string.active_region_change_to, "Europe"), snackbar(host));
        assertEquals("eu", prefs.getString(app, "DEFAULT_REGION"));
        assertEquals(eu.get("user-token").getAsString(), prefs.getString(app, "USER_TOKEN"));
        await(() -> IdeeDatabaseHelper.getInstance(app).getDevicesByRegion("eu").size() == 1);  // synced with that region's tokens

        // Switching back restores the us token kept under that region.
        tapRegion(host, "United States");
        assertEquals("us", prefs.getString(app, "DEFAULT_REGION"));
        assertEquals(usToken, prefs.getString(app, "USER_TOKEN"));
    }

    /** A view of the fragment of this type (the region log-in and its region list are added over the screens below). */
    private static <V extends View> V in(FragmentActivity host, Class<?> type, int id) {
        // Searches every added fragment because the region log-in and its region list are stacked
        // over the other screens; the first fragment of the type wins.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.requireView().findViewById(id);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void theRegionLogInWantsARegionNotLoggedIntoAndAValidEmail() {
        signIn("cal@example.com", "Cal", "Lee");
        // The eu account uses a different address, so only us is listed for this user, hence
        // openRegions(1).
        register("eu", "cal@eu.example", "Cal", "Lee");
        FragmentActivity host = openRegions(1);
        tap(host, R.id.tv_cant_find_region);

        // The region log-in starts on the device's region, us, where the user is already logged
        // in, so the log-in is refused with a dialog.
        in(host, RegionLoginFragment.class, R.id.login_button).performClick();  // the device's region, logged into already
        await(() -> dialogShown(host.getString(R.string.already_login_msg)));
        in(host, RegionLoginFragment.class, R.id.layout_region).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView regions = in(host, RegionListFragment.class, R.id.recycler_view);
        regions.measure(0, 0);
        regions.layout(0, 0, 1000, 2000);
        for (int i = 0; i < regions.getChildCount(); i++) {
            TextView name = regions.getChildAt(i).findViewById(R.id.tv_card_name);
            // Clicks the root layout of the Europe row; choosing it sets CURRENT_REGION to eu.
            if ("Europe".contentEquals(name.getText())) regions.getChildAt(i).findViewById(R.id.root_layout).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("eu", prefs.getString(app, "CURRENT_REGION"));

        in(host, RegionLoginFragment.class, R.id.login_button).performClick();
        // An empty address and then an address such as "cal@example" are each refused with their
        // own snackbar.
        assertEquals(host.getString(R.string.please_enter_email), snackbar(host));
        ((TextView) in(host, RegionLoginFragment.class, R.id.verificationInput)).setText("cal@example");
        in(host, RegionLoginFragment.class, R.id.login_button).performClick();
        assertEquals(host.getString(R.string.please_enter_valid_email_id), snackbar(host));

        ((TextView) in(host, RegionLoginFragment.class, R.id.verificationInput)).setText("cal@eu.example");  // his account there
        in(host, RegionLoginFragment.class, R.id.login_button).performClick();
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        EmailVerifyCodeActivity code = started(host, EmailVerifyCodeActivity.class);
        ((TextView) code.findViewById(R.id.verificationInput)).setText(server.lastCode("cal@eu.example"));
        await(code::isFinishing);
        returnResult(host, code);
        await(() -> IdeeDatabaseHelper.getInstance(app).getDevicesByRegion("eu").size() == 1 && server.quiet(300));
        assertEquals("eu", prefs.getString(app, "DEFAULT_REGION"));
        // Two regions are listed and two user rows remain, so logging into eu kept the us account.
        assertEquals(2, regions(host).getAdapter().getItemCount());  // the account in us is not dropped
        assertEquals(2, IdeeDatabaseHelper.getInstance(app).countRows("iDeeDashboardUserInfo"));
    }
}
