/*
 * Shows each incoming push message that has a notification payload as a system notification that
 * opens MainActivity. It uses the "Default" channel, which is created first on Android 8.0 and
 * later.
 */
package com.quavavel.internetbooster.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavavel.internetbooster.MainActivity;
import com.quavavel.internetbooster.NetworkOptimizer;
import com.quavavel.internetbooster.R;

public class MessagingService extends FirebaseMessagingService {

    @Override 
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        NetworkOptimizer.logDebug("new message!");
        
        // Nothing is shown when getNotification() returns null, since the builder below dereferences it twice.
        if(message.getNotification() == null){
            return;
        }

        Intent intent=new Intent(this, MainActivity.class);
        // Clears activities above an existing MainActivity instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets the pending intent be used only once.
        PendingIntent pendingIntent=PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder=new NotificationCompat.Builder(this,
                "Default").setSmallIcon(R.mipmap.ic_launcher).setContentTitle(
                        message.getNotification().getTitle()).setContentText(message.getNotification().getBody()).setAutoCancel(true).setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating a channel whose id already exists leaves that channel in place, so this
            // runs on every message.
            NotificationChannel channel = new NotificationChannel("Default",
                    "Default channel", NotificationManager.IMPORTANCE_DEFAULT);

            manager.createNotificationChannel(channel);
        }
        // The fixed id 0 makes each message replace the previous notification.
        manager.notify(0, builder.build());

    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }
}
