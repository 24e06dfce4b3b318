package com.quavavel.internetbooster;

import a.h.e.h_2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import app.booster.core.Utils;

import b.c.c.m.b_2;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Shows every incoming push message as a notification that opens MainActivity when tapped.
 */
public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(b_2 remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Utils.log();


        Intent intent = new Intent(this, MainActivity.class);

        // CLEAR_TOP reuses an existing MainActivity by closing the activities above it instead of
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        h_2 builder = new h_2(this, "Default");
        builder.N.icon = R.mipmap.ic_launcher;// Notification icon
        builder.b(remoteMessage.d().a);// Notification title
        builder.a(remoteMessage.d().b);// Notification body message
        builder.a(true);
        builder.f = pendingIntent;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the channel id must match the "Default" id given to the builder. Creating
            // an existing channel again keeps the user's settings.
            NotificationChannel notificationChannel = new NotificationChannel("Default", "Default channel", NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Fixed id 0: each new message replaces the previous notification.
        notificationManager.notify(0, builder.a());
    }


}
