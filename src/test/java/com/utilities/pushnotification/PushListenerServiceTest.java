package com.utilities.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorbedex.dorbedex.SplashScreen;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushListenerServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Notification receive(RemoteMessage.Builder message) {
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(message.build());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1234);
    }

    @Test
    public void aPushShowsANotificationThatOpensTheAppWithThePayload() {
        Notification shown = receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("id", "n12-345").addData("title", "Card ready").addData("message", "Your Student ID is ready"));

        assertEquals("Card ready", shadowOf(shown).getContentTitle().toString());
        assertEquals("Your Student ID is ready", shadowOf(shown).getContentText().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        assertNotNull(tap.getBundleExtra("PUSH_NOTIFICATION_PAYLOAD"));
    }

    @Test
    public void aViewInBrowserPushOpensItsLink() {
        Notification shown = receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("id", "1234").addData("title", "News").addData("message", "Read more")
                .addData("view-url-option", "view_in_browser").addData("redirect-url", "https://acme.example/news"));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://acme.example/news", tap.getDataString());
    }
}
