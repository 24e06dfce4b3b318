/*
 * Service that lets the user pick an app by opening it. Every 5 seconds it reads the most recent
 * foreground package. When that changes to another app, it shows the app's label in a notification
 * and saves the package as the selected one. Tapping the notification broadcasts stopAction, whose
 * receiver opens MainActivity and stops the service. The static instance is set in onCreate and
 * cleared in onDestroy.
 */
package com.quavavel.internetbooster.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.quavavel.internetbooster.MainActivity;
import com.quavavel.internetbooster.NetworkOptimizer;

public class AppSelector extends Service {

    protected BroadcastReceiver stopReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Uses the static instance as the context, so it relies on onCreate having run.
            Intent mainActivity=new Intent(instance, MainActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivity);
            stopSelf();
        }
    };

    private static AppSelector instance;
    public static String stopAction="action.stop.service";

    private Handler handler;
    private PendingIntent pendingIntent;
    private UsageStatsManager usageStats;
    private PackageManager packageManager;
    private String lastPackage=null;

    public static AppSelector getInstance(){
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        super.onCreate();

        instance=this;
        packageManager=getPackageManager();

        // From API 21 on; on older releases usageStats stays null.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            usageStats=(UsageStatsManager)getSystemService("usagestats");
        }

        handler=new Handler( );
        // Starts polling at once. pollRunnable reposts itself, so this one post keeps it going
        // until onDestroy removes it.
        handler.post(pollRunnable);

        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent to every
        // notification from this service.
        pendingIntent=PendingIntent.getBroadcast(this,0,
                new Intent(stopAction),PendingIntent.FLAG_UPDATE_CURRENT);

        IntentFilter stopFilter=new IntentFilter();
        stopFilter.addAction(stopAction);
        registerReceiver(stopReceiver,stopFilter);

        NetworkOptimizer.showNotification(instance,"App Selector","Esperando app",false,null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the poll loop before instance is cleared, since pollRunnable reads instance.
        handler.removeCallbacks(pollRunnable);
        instance=null ;

        unregisterReceiver(stopReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    Runnable pollRunnable=new Runnable(){

        @Override
        public void run() {

            final String currentPackage= NetworkOptimizer.getRecentForegroundPackage(usageStats);
            boolean isSame=false;

            // A package equal to the last notified one is skipped, so the notification and saved
            // package change only on a switch.
            if(currentPackage != null && currentPackage.equals(lastPackage)){
                isSame=true;
            }

            // This app's own package is ignored, so returning to this app keeps the last choice.
            if(currentPackage != null && !currentPackage.isEmpty() && !isSame && !currentPackage.equals(instance.getPackageName())){

                String name=currentPackage;
                try{
                    PackageInfo packageInfo=packageManager.getPackageInfo(currentPackage,0);
                    // If the package is not found, name stays the package name.
                    name=packageInfo.applicationInfo.loadLabel(packageManager).toString();
                }catch (PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                }

                NetworkOptimizer.showNotification(instance,"App Selector","Select: "+name,false,pendingIntent);
                NetworkOptimizer.saveSelectedPackage(instance,currentPackage);
                lastPackage=currentPackage;
            }

            // Reposted on every run, including skipped ones.
            handler.postDelayed(this,5000);
        }
    };

}
