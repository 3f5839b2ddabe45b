package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.account.SharedPreferenceData;
import app.card2.CardInvitationFragment;
import app.database.IdeeDatabaseHelper;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

/** The dashboard's bell and card-invitation count, and the invitation list it opens (jobs 22, 23). */
public class DashboardInvitationsTest extends BackendTest {
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    /** The drawable resource the bell shows (a VectorDrawableCompat hands on to the one it loaded). */
    private static int bell(DashboardNativeActivity dashboard) {
        Drawable drawable = ((ImageView) dashboard.findViewById(R.id.notification_bell_icon)).getDrawable();
        return shadowOf(ReflectionHelpers.<Drawable>getField(drawable, "mDelegateDrawable")).getCreatedFromResId();
    }

    /** Unread notifications (notifications-meta) make the bell active. */
    @Test
    public void unreadNotificationsMakeTheBellActive() {
        signIn("hana@example.com", "Hana", "Ito");
        server.addNotification("hana@example.com", "Card ready", "Your card is ready.");

        DashboardNativeActivity dashboard = launchDashboard();

        await(() -> bell(dashboard) == R.drawable.ic_ic_notification_active);
    }

    /** The pending count (regions-meta) is shown; its tap lists the invitations, and a new one opens its link. */
    @Test
    public void pendingInvitationsAreCountedListedAndOpened() {
        signIn("ivy@example.com", "Ivy", "Jones");
        String link = server.addInvitation("us", "ivy@example.com", "HSD", "HSD-PARENT");
        DashboardNativeActivity dashboard = launchDashboard();
        TextView count = dashboard.findViewById(R.id.card_invitation_count);
        await(() -> count.getText().toString().equals(dashboard.getString(R.string.you_have_pending_card_invitation)));
        assertEquals(1, prefs.getInt(dashboard, "NEW_CARD_INVITATION_COUNT"));

        dashboard.findViewById(R.id.linear_card_invitation).performClick();
        ListView list = invitationList(dashboard);
        await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Harbor School District", ((TextView) row.findViewById(R.id.institute_name)).getText().toString());

        row.findViewById(R.id.card_invitation_linear_parent).performClick();
        assertEquals(link, shadowOf(dashboard).getNextStartedActivity().getDataString());
        await(() -> "viewed".equals(invitationStatus()));
    }

    /** A long press asks to revoke the invitation; Delete archives it on the backend. */
    @Test
    public void revokingAnInvitationArchivesIt() {
        signIn("jon@example.com", "Jon", "Kane");
        server.addInvitation("us", "jon@example.com", "HSD", "HSD-PARENT");
        DashboardNativeActivity dashboard = launchDashboard();
        await(() -> prefs.getInt(dashboard, "NEW_CARD_INVITATION_COUNT") == 1);
        dashboard.findViewById(R.id.linear_card_invitation).performClick();
        ListView list = invitationList(dashboard);
        await(() -> list.getAdapter().getCount() == 1);

        list.getAdapter().getView(0, null, list).findViewById(R.id.card_invitation_linear_parent).performLongClick();
        AlertDialog dialog = DashboardNativeActivityTest.latestAlert();
        DashboardNativeActivityTest.click(dialog, AlertDialog.BUTTON_POSITIVE);

        await(() -> "archived".equals(invitationStatus()));
    }

    private static ListView invitationList(DashboardNativeActivity dashboard) {
        // the sync stored the user (on its own thread): a row of a region without a user here is checked, not opened
        await(() -> IdeeDatabaseHelper.getInstance(dashboard).countRows("iDeeDashboardUserInfo") > 0);
        shadowOf(Looper.getMainLooper()).idle();
        CardInvitationFragment fragment = (CardInvitationFragment) dashboard.getSupportFragmentManager().findFragmentByTag(CardInvitationFragment.fragmentTag);
        return fragment.requireView().findViewById(R.id.list_view_invitations);
    }

    /** The status of the signed-in user's only invitation, as the backend lists it. */
    private String invitationStatus() {
        JsonObject body = new JsonObject();
        body.addProperty("user-token", prefs.getString(RuntimeEnvironment.getApplication(), "USER_TOKEN"));
        body.addProperty("device-token", prefs.getString(RuntimeEnvironment.getApplication(), "DEVICE_TOKEN"));
        JsonElement first = post(server.regionApiBase("us") + "v02/card-invitations", body).getAsJsonArray("invitations").get(0);
        return first.getAsJsonObject().get("status").getAsString();
    }
}
