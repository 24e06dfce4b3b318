/*
 * Turns each incoming push message into a system notification that opens MainActivity when tapped.
 * The message's notification title and body become the notification text, and on Android 8.0 and
 * later the "Default" channel named by the builder is created before the notification is posted.
 */
package com.quavavel.internetbooster;

import androidx.core.app.NotificationCompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        NetworkOptimizer.logDebug("new message!");


        Intent intent = new Intent(this, MainActivity.class);

        // If MainActivity is already in the task, the activities above it are cleared, so the tap
        // returns to that instance instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Default");
        builder.setSmallIcon(R.mipmap.ic_launcher);// Notification icon
        builder.setContentTitle(remoteMessage.getNotification().getTitle());// Notification title
        builder.setContentText(remoteMessage.getNotification().getBody());// Notification body message
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("Default", "Default channel", NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0, builder.build());
    }


}
