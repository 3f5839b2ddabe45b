/*
 * Robolectric test that delivers a Firebase data message to a newly created PushListenerService
 * and reads the notification posted under id 1234, the value the message carries as "id". It
 * checks that, with view-url-option set to view_in_browser, tapping the notification would send a
 * VIEW intent for the message's redirect-url.
 */
package com.utilities.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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
    public void aViewInBrowserPushOpensItsLink() {
        Notification shown = receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("id", "1234").addData("title", "News").addData("message", "Read more")
                .addData("view-url-option", "view_in_browser").addData("redirect-url", "https://acme.example/news"));

        // getSavedIntent reads the intent wrapped in the notification's PendingIntent without
        // firing it, so the tap is checked without starting a browser.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://acme.example/news", tap.getDataString());
    }
}
