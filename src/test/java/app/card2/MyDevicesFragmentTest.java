/*
 * Checks the devices screen: after a second device signs in to the same account through the
 * backend, a refresh syncs both devices into the local database, the screen lists them, and a long
 * press on the other device, confirmed and verified with the code emailed to the account, unlinks
 * it on the server and leaves only the current device. signInElsewhere makes the check-user,
 * authenticate-user and verify-user calls in that order, reusing one request body.
 */
package app.card2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.database.IdeeDatabaseHelper;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class MyDevicesFragmentTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The account signs in on another device, which sends its model with authenticate-user as the app does. */
    private static void signInElsewhere(String email, String deviceId, String model) {
        String api = server.regionApiBase("us");
        JsonObject body = new JsonObject();
        body.addProperty("identifier", email);
        // The auth token from check-user stays in the body, so both later calls carry it.
        body.addProperty("token", post(api + "v02/check-user", body).getAsJsonObject("data").get("auth-token").getAsString());
        body.addProperty("action", "restore");
        body.addProperty("device-model", model);
        post(api + "v02/authenticate-user", body);
        // The model goes only with authenticate-user; verify-user gets the code and device id
        // instead.
        body.remove("device-model");
        // The code is the one the server last sent this address, which the authenticate call just
        // caused.
        body.addProperty("code", server.lastCode(email));
        body.addProperty("device-id", deviceId);
        post(api + "v02/verify-user", body);
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter build a fresh row for each position, so rows
            // are read without laying out the list.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.device_name)).getText().toString())) return row;
        }
        throw new AssertionError("no device " + name);
    }

    @Test
    public void myDevicesListsTheSyncedDevicesAndUnlinksOneAfterTheMailedCode() {
        signIn("ana@example.com", "Ana", "Lee");
        signInElsewhere("ana@example.com", "7ab1e70d:com.example.memberapp", "Tab S9");
        FragmentActivity host = openSettings();
        host.findViewById(R.id.table_refresh).performClick();
        // The refresh syncs in the background, so the test waits until the local database holds
        // both devices before opening the screen.
        await(() -> IdeeDatabaseHelper.getInstance(app).getDevicesByRegion("us").size() == 2);

        tap(host, R.id.table_layout_my_devices);
        ListView list = host.findViewById(R.id.device_list_view);
        assertEquals(2, list.getAdapter().getCount());
        View tablet = row(list, "Tab S9");
        // The current-device mark is hidden on the other device's row, which is why that row is
        // the one unlinked.
        assertEquals(View.GONE, tablet.findViewById(R.id.current_device).getVisibility());
        tablet.findViewById(R.id.device_linear_parent).performLongClick();
        confirmDialog();
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        EmailVerifyCodeActivity code = started(host, EmailVerifyCodeActivity.class);
        ((TextView) code.findViewById(R.id.verificationInput)).setText(server.lastCode("ana@example.com"));
        await(code::isFinishing);
        // The unlink goes ahead only after the code screen's result reaches the host.
        returnResult(host, code);

        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, server.userState("us", "ana@example.com").getAsJsonArray("devices").size());
        // The one row left is this device, shown by its visible current-device mark.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.current_device).getVisibility());
    }
}
