package app.card2;

import static app.card2.NotificationDataFragmentTest.openList;
import static app.card2.NotificationDataFragmentTest.row;
import static app.card2.NotificationDataFragmentTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.MediaPlayerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class NotificationDetailFragmentTest extends BackendTest {
    private DashboardNativeActivity dashboard;
    private String email;

    /** A new signed-in user with this notification (stand-in addNotification), opened from the bell's list as the user taps it. */
    private View openDetail(String firstName, String viewOption, String redirect, String media) {
        email = firstName.toLowerCase() + ".kim@northfield.example";
        signIn(email, firstName, "Kim");
        server.addNotification(email, "Campus news", "Call 555-123-4567, write to help@northfield.example or see https://northfield.example/news or http://northfield.example/old",
                viewOption, redirect, media);
        dashboard = launchDashboard();
        ListView list = openList(dashboard, 2);
        row(list, 0).performClick();
        await(() -> screen(dashboard) instanceof NotificationDetailFragment);
        return screen(dashboard).requireView();
    }

    /** The notification's "archived" on the backend (the second one, after the welcome notification). */
    private String archived() {
        return server.userState("us", email).getAsJsonArray("notifications").get(1).getAsJsonObject().get("archived").getAsString();
    }

    private Intent startedByDashboard() {
        return shadowOf(dashboard).getNextStartedActivity();
    }

    /** The text's phone, e-mail and web address are links; the linked page's preview shows, and its video plays in the app's player. */
    @Test
    public void theDetailLinksItsTextAndPreviewsTheLinkedPageWhoseVideoPlays() {
        String video = server.regionWebBase("us") + "/files/welcome.mp4";
        View detail = openDetail("Ana", "", null, video);

        assertEquals("Campus news", ((TextView) detail.findViewById(R.id.detail_institute_name)).getText().toString());
        Spanned text = (Spanned) ((TextView) detail.findViewById(R.id.detail_desc_of_notification)).getText();
        List<String> links = new ArrayList<>();
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) links.add(link.getURL());
        assertTrue(links.toString(), links.contains("tel:5551234567"));
        assertTrue(links.toString(), links.contains("mailto:help@northfield.example"));
        assertTrue(links.toString(), links.contains("https://northfield.example/news") && links.contains("http://northfield.example/old"));
        assertTrue(links.toString(), links.stream().noneMatch(l -> l.contains("://http")));

        View play = detail.findViewById(R.id.play_button);
        await(() -> play.isShown());
        play.performClick();
        Intent player = startedByDashboard();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video, player.getStringExtra("VIDEO_URL"));
    }

    /** Archive from the menu: cancel stays; confirmed, it is archived on the backend and the screen goes back to the
     *  list, which no longer has it. */
    @Test
    public void archivingFromTheDetailGoesBackToTheListWithoutIt() {
        openDetail("Ben", "view_in_app", "", "");

        shadowOf(dashboard).clickMenuItem(R.id.archive_menu_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen(dashboard) instanceof NotificationDetailFragment);
        assertEquals("false", archived());
        shadowOf(dashboard).clickMenuItem(R.id.archive_menu_item);
        confirmDialog();
        await(() -> archived().equals("true"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen(dashboard) instanceof NotificationDataFragment);
        ListView list = screen(dashboard).requireView().findViewById(R.id.notification_list_view);
        await(() -> list.getAdapter().getCount() == 1);
    }

    /** A preview of a page without a video opens the page itself in the browser. */
    @Test
    public void aPreviewWithoutVideoOpensThePageInTheBrowser() {
        View detail = openDetail("Dee", "", null, "");

        View play = detail.findViewById(R.id.play_button);
        await(() -> play.isShown());
        play.performClick();
        Intent browser = startedByDashboard();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(server.regionWebBase("us") + "/notes/n"));
    }

    /** "view_in_app" shows the linked page in the screen itself. */
    @Test
    public void anInAppLinkLoadsInTheScreen() {
        String page = server.regionWebBase("us") + "/news";
        View detail = openDetail("Eve", "view_in_app", page, "");

        WebView web = detail.findViewById(R.id.web_view);
        assertTrue(web.isShown());
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    /** A direct ".mp4" link shows the video's first frame, and play opens it in the app's player. */
    @Test
    public void aVideoLinkShowsItsFrameAndPlays() {
        String video = server.regionWebBase("us") + "/files/intro.mp4";
        ShadowMediaMetadataRetriever.addFrame(video, new HashMap<>(), 1, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        View detail = openDetail("Fay", "", video, "");

        assertTrue(detail.findViewById(R.id.video_thumbnail_landscape).isShown());
        detail.findViewById(R.id.play_button).performClick();
        assertEquals(video, startedByDashboard().getStringExtra("VIDEO_URL"));
    }
}
