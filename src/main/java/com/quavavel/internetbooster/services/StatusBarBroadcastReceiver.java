/*
 * Handles the two status bar actions. Deactivate starts the VPN service with a deactivate action
 * and then stops it, and settings opens MainActivity.
 */
package com.quavavel.internetbooster.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavavel.internetbooster.MainActivity;
import com.quavavel.internetbooster.NetworkOptimizer;

public class StatusBarBroadcastReceiver extends BroadcastReceiver {

    public static String deactivateAction="com.quavavel.internetbooster.services.STATUS_BAR_DEACTIVATE_CLICK";
    public static String settingsAction="com.quavavel.internetbooster.services.STATUS_BAR_SETTINGS_CLICK";

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().equals(deactivateAction)){

            Intent deactivateIntent=NetworkOptimizer.createVpnIntent(context);
            // The deactivate action is sent through startService first; then the service is asked
            // to stop.
            deactivateIntent.setAction("com.quavavel.internetbooster.ACTION_DEACTIVATE");

            context.startService(deactivateIntent);
            context.stopService(NetworkOptimizer.createVpnIntent(context));
        }
        // A separate check rather than else-if; an intent can match at most one of the two
        // actions.
        if(intent.getAction().equals(settingsAction)){

            Intent mainActivity=new Intent(context,MainActivity.class);
            // Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK.
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivity);
        }
    }
}
