package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.database.IdeeDatabaseHelper;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class NotificationDataFragmentTest extends BackendTest {
    private String email, id;
    private DashboardNativeActivity dashboard;

    /** A new signed-in user (signIn) with this first name. */
    private void newUser(String firstName) {
        email = firstName.toLowerCase() + ".lee@northfield.example";
        signIn(email, firstName, "Lee");
    }

    /** The screen in the dashboard's fragment container. */
    static Fragment screen(DashboardNativeActivity dashboard) {
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    /** Taps the dashboard's bell and returns the notification list once it holds at least this many rows. */
    static ListView openList(DashboardNativeActivity dashboard, int rows) {
        dashboard.findViewById(R.id.notification_bell_icon).performClick();
        ListView list = screen(dashboard).requireView().findViewById(R.id.notification_list_view);
        await(() -> list.getAdapter().getCount() >= rows);
        return list;
    }

    /** The row at this position, bound by the list's adapter as the list shows it (with its tap handlers). */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.institute_name)).getText().toString();
    }

    /** The user pulls the list down and lets go. The layout calls its listener when the spinner's animation ends, in a
     *  drawn frame; Robolectric draws none, so the test calls the listener as that frame would. */
    private static void pull(SwipeRefreshLayout swipe) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    private static boolean unreadDot(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.dot_image)).getDrawable()).getCreatedFromResId() == R.drawable.ic_dot_theme;
    }

    /** A new user with a notification beside the welcome one (id), the dashboard opened from the launcher and its list. */
    private ListView listWithANewNotification(String firstName) {
        newUser(firstName);
        id = server.addNotification(email, "Card ready", "Your card is ready");
        dashboard = launchDashboard();
        return openList(dashboard, 2);
    }

    private JsonElement stored(String id) {
        for (JsonElement note : server.userState("us", email).getAsJsonArray("notifications"))
            if (note.getAsJsonObject().get("id").getAsString().equals(id)) return note;
        throw new AssertionError(id);
    }

    /** The bell lists the user's notifications, newest first, ten at a time; the end of the list loads the next page. */
    @Test
    public void theBellListsTheNotificationsPageByPage() {
        newUser("Ana");
        for (int i = 1; i <= 12; i++) server.addNotification(email, "Note " + i, "Message " + i);
        ListView list = openList(launchDashboard(), 1);

        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Note 12", title(row(list, 0)));
        assertTrue(unreadDot(row(list, 0)));
        list.setSelection(9);
        await(() -> list.getAdapter().getCount() == 13);
        assertEquals("Welcome to United States", title(row(list, 12)));
    }

    /** An unread tap marks it read on the backend (update-notification) and opens it; the list shows it read after. */
    @Test
    public void tappingAnUnreadNotificationMarksItReadAndOpensIt() {
        ListView list = listWithANewNotification("Ben");

        row(list, 0).performClick();
        await(() -> screen(dashboard) instanceof NotificationDetailFragment);
        assertEquals("true", stored(id).getAsJsonObject().get("read").getAsString());
        assertEquals("Card ready", ((TextView) screen(dashboard).requireView().findViewById(R.id.detail_institute_name)).getText().toString());

        dashboard.getSupportFragmentManager().popBackStackImmediate();
        ListView reopened = (ListView) screen(dashboard).requireView().findViewById(R.id.notification_list_view);
        await(() -> reopened.getAdapter().getCount() == 2 && !unreadDot(row(reopened, 0)));
        assertTrue(unreadDot(row(reopened, 1)));
    }

    /** A long press asks to archive; cancel keeps it, yes archives it on the backend and drops it here, so a reopened
     *  list lacks it. */
    @Test
    public void archivingFromTheListRemovesItHereAndOnTheBackend() {
        ListView list = listWithANewNotification("Cy");

        row(list, 0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("false", stored(id).getAsJsonObject().get("archived").getAsString());
        row(list, 0).performLongClick();
        confirmDialog();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Welcome to United States", title(row(list, 0)));
        assertEquals("true", stored(id).getAsJsonObject().get("archived").getAsString());

        dashboard.getSupportFragmentManager().popBackStackImmediate();
        synchronized (server) {  // the stored rows show before the backend answers
            ListView reopened = openList(dashboard, 0);
            assertEquals(1, reopened.getAdapter().getCount());
        }
    }

    /** A "view_in_browser" notification with a link opens the link in the browser once it is marked read. */
    @Test
    public void aBrowserNotificationOpensItsLinkInTheBrowser() {
        newUser("Gus");
        id = server.addNotification(email, "News", "Read the campus news", "view_in_browser", "https://northfield.example/news", "");
        dashboard = launchDashboard();
        row(openList(dashboard, 2), 0).performClick();

        await(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        assertEquals("https://northfield.example/news", shadowOf(dashboard).getNextStartedActivity().getDataString());
        assertEquals("true", stored(id).getAsJsonObject().get("read").getAsString());
        assertTrue(screen(dashboard) instanceof NotificationDataFragment);
    }

    /** Pull-to-refresh starts again at the first page, so a notification that came in meanwhile shows on top. */
    @Test
    public void pullToRefreshShowsNewNotificationsOnTop() {
        newUser("Eve");
        ListView list = openList(launchDashboard(), 1);
        server.addNotification(email, "Card updated", "Your card was updated");

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent().getParent();
        pull(swipe);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Card updated", title(row(list, 0)));
        assertFalse(swipe.isRefreshing());
    }

    /** Offline: a pull says there is no connection; a tap marks the notification read on the device and opens it. */
    @Test
    public void offlineThePullSaysSoAndATapOpensTheStoredNotification() {
        newUser("Fay");
        dashboard = launchDashboard();
        ListView list = openList(dashboard, 1);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent().getParent();
        pull(swipe);
        assertEquals("No internet connection. Please check your connection and try again.", snackbar(dashboard));

        row(list, 0).performClick();
        assertTrue(screen(dashboard) instanceof NotificationDetailFragment);
        assertEquals("true", IdeeDatabaseHelper.getInstance(dashboard).getNotifications("us").get(0).getRead());
        assertEquals("false", server.userState("us", email).getAsJsonArray("notifications").get(0).getAsJsonObject().get("read").getAsString());
    }
}
