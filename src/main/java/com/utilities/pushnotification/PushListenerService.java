/*
 * Turns incoming push data messages into system notifications. onMessageReceived wraps the data in
 * PushNotificationPayload and builds a tap intent. That intent opens SplashScreen with the payload
 * or, for a "view_in_browser" action with a URL, opens that URL. The notification is then posted
 * on admin_channel, which is created first on Android O and later. Failures while building or
 * posting are reported through ErrorLogger.
 */
package com.utilities.pushnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorbedex.dorbedex.SplashScreen;

import io.id123.unionid.R;

import java.security.SecureRandom;

import app.util.ErrorLogger;

import app.push.PushNotificationPayload;

import app.util.AppUtils;

public class PushListenerService extends FirebaseMessagingService {

    private NotificationManager notificationManager;
    /**
     * Shared generator for PendingIntent request codes.
     */
    private static final SecureRandom random = new SecureRandom();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, SplashScreen.class);
        Bundle bundle = new Bundle();
        PushNotificationPayload notificationPayload = new PushNotificationPayload(remoteMessage.getData());
        bundle.putParcelable("PUSH_NOTIFICATION_PAYLOAD", notificationPayload);
        intent.putExtra("PUSH_NOTIFICATION_PAYLOAD", bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int notificationId;
        // The browser case replaces the SplashScreen intent entirely, so the payload extras are
        // not passed along.
        if(!AppUtils.isNullOrEmpty(notificationPayload.getUrl())&&notificationPayload.getAction().equalsIgnoreCase("view_in_browser")){
            notificationId = random.nextInt();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notificationPayload.getUrl()));
        }else{
            notificationId = random.nextInt();
        }
        // A random request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not rewrite an earlier notification's extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // Takes the first four digits of the payload id. For example, "ab12c345" gives
            // "12345", then "1234", then id 1234. Fewer than four digits throws and is caught
            // below, so no notification is posted. Ids sharing their first four digits replace
            // each other's notification.
            int id = Integer.parseInt(notificationPayload.getId().replaceAll("[^\\d]", "").substring(0, 4));
            final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Assigned before createNotificationChannel, which only registers the channel when
            // this manager is non-null.
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "admin_channel")
                    .setSmallIcon(R.drawable.ic_white_logo)
                    .setColor(getResources().getColor(R.color.theme_color))
                    .setContentTitle(notificationPayload.getTitle())
                    .setContentText(notificationPayload.getBody())
                    .setAutoCancel(true)
                    .setSound(alarmSound)
                    .setContentIntent(pendingIntent);
            notificationManager.notify(id, mBuilder.build());
        } catch (Exception error) {
            ErrorLogger.reportError(error);
        }
    }

    private void createNotificationChannel() {
        CharSequence name = "sampleapp";
        String Description = "sampleapp";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // This id must match the channel id passed to the builder, or the notification has no
        // channel on Android O and later.
        NotificationChannel mChannel = new NotificationChannel("admin_channel", name, importance);
        mChannel.setDescription(Description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(true);
        if(notificationManager != null) {
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
