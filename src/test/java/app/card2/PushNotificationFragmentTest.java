package app.card2;

import static app.card2.NotificationDataFragmentTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.MediaPlayerActivity;
import com.dorbedex.dorbedex.SplashScreen;
import com.dorbedex.dorbedex.WelcomeAddIdCard;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.utilities.pushnotification.PushListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class PushNotificationFragmentTest extends BackendTest {
    private String email;

    /** The stand-in's notification of this user, as the backend pushes it (its fields as the message's data). */
    private JsonObject notification(String id) {
        for (JsonElement note : server.userState("us", email).getAsJsonArray("notifications"))
            if (note.getAsJsonObject().get("id").getAsString().equals(id)) return note.getAsJsonObject();
        throw new AssertionError(id);
    }

    /** The notification that this push shows, tapped: the intent it opens. */
    private Intent pushAndTap(JsonObject note) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (Map.Entry<String, JsonElement> field : note.entrySet()) message.addData(field.getKey(), field.getValue().getAsString());
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(message.build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(note.get("title").getAsString(), shadowOf(shown).getContentTitle().toString());
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    /** Starts what the tap opens (the splash screen), runs it until it opens the next screen and returns that intent. */
    private static Intent launch(Intent tap) {
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashScreen.class, tap).setup().get());
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return splash.peekNextStartedActivity() != null;
        });
        return splash.getNextStartedActivity();
    }

    private DashboardNativeActivity tapPushOf(String id) {
        return Robolectric.buildActivity(DashboardNativeActivity.class, launch(pushAndTap(notification(id)))).setup().get();
    }

    /** Jobs 50 and 80: a tapped push opens the app through the splash on the dashboard, which shows the notification and
     *  its page; once the page has loaded the notification is marked read on the backend. */
    @Test
    public void aTappedPushOpensTheNotificationInTheAppAndMarksItRead() {
        email = "ana.cho@northfield.example";
        signIn(email, "Ana", "Cho");
        String id = server.addNotification(email, "Card ready", "Your Student ID is ready", "view_in_app", null, "");
        DashboardNativeActivity dashboard = tapPushOf(id);

        View shown = screen(dashboard).requireView();
        assertTrue(screen(dashboard) instanceof PushNotificationFragment);
        assertEquals("Card ready", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        WebView page = shown.findViewById(R.id.web_view);
        String url = notification(id).get("redirect-url").getAsString();
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();  // the page loads, as the device's WebView reports it
        client.onPageStarted(page, url, null);
        client.onPageFinished(page, url);
        await(() -> notification(id).get("read").getAsString().equals("true"));
    }

    /** A video push shows the video's frame; play opens it in the app's player. */
    @Test
    public void aVideoPushShowsItsFrameAndPlaysInTheApp() {
        email = "ben.cho@northfield.example";
        signIn(email, "Ben", "Cho");
        String video = server.regionWebBase("us") + "/files/welcome.mp4";
        ShadowMediaMetadataRetriever.addFrame(video, new HashMap<>(), 1, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        String id = server.addNotification(email, "Welcome video", "See what the app does", "", "", video);
        DashboardNativeActivity dashboard = tapPushOf(id);

        View shown = screen(dashboard).requireView();
        assertTrue(shown.findViewById(R.id.video_thumbnail_landscape).isShown());
        shown.findViewById(R.id.play_button).performClick();
        Intent player = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video, player.getStringExtra("VIDEO_URL"));
    }

    /** Signed out, a tapped push opens the welcome screen, without the notification. */
    @Test
    public void aPushTappedWhileSignedOutOpensTheWelcomeScreen() {
        JsonObject note = new JsonObject();
        note.addProperty("id", "n12345");
        note.addProperty("title", "Card ready");
        Intent next = launch(pushAndTap(note));
        assertEquals(WelcomeAddIdCard.class.getName(), next.getComponent().getClassName());
        assertNull(next.getExtras());
    }
}
