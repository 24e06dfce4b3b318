/*
 * Passive boost service. Every 5 seconds while the screen is on, it checks the most recent
 * foreground package. When that switches to an app on the passive list, it shows a toast and a
 * notification and starts a MemoryCleaner run that skips the exception list. The lists and the
 * launcher option arrive through onStartCommand intents. A screen-off broadcast stops polling, and
 * screen-on resumes it after 5 seconds. isRunning reports whether an instance exists between
 * onCreate and onDestroy.
 */
package com.quavavel.internetbooster.services;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import com.quavavel.internetbooster.NetworkOptimizer;
import com.quavavel.internetbooster.R;
import com.quavavel.internetbooster.system.MemoryCleaner;

import java.util.ArrayList;
import java.util.List;

public class AutoBoostService extends Service {

    public static boolean isRunning(){
        return (instance != null);
    }

    /**
     * Tracks whether boostRunnable is scheduled, so a repeated screen-on broadcast does not post
     * it twice.
     */
    private boolean screenOn=false;
    private boolean dontKillLauncher;

    private static AutoBoostService instance;

    private Handler handler;
    private Handler toastHandler;
    private UsageStatsManager usageStats;
    private PackageManager packageManager;

    private String lastPackage;
    private List<String> passiveApps = new ArrayList<>();
    private List<String> exceptions = new ArrayList<>();


    @Override 
    public IBinder onBind(Intent intent) { 
        return null; 
    }

    @SuppressLint("WrongConstant") 
    public void onCreate() {
        super.onCreate();

        instance=this;
        packageManager=getPackageManager();
        handler=new Handler();
        toastHandler=new Handler();

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            usageStats=(UsageStatsManager)getSystemService("usagestats");
        }

        // The first poll only records the package, because lastPackage is still null.
        handler.post(boostRunnable);
        screenOn=true;

        NetworkOptimizer.showNotification(instance,getString(R.string.passive_boost),"Initializing...",
                true,null);

        // These two actions are delivered only to receivers registered in code, as here.
        registerReceiver(screenReceiver,buildScreenFilter());
    }

    private IntentFilter buildScreenFilter(){

        IntentFilter screenFilter=new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);

        return screenFilter;
    }

    public void onDestroy() {

        NetworkOptimizer.logDebug("onDestroy: removing callbacks");

        handler.removeCallbacks(boostRunnable);
        screenOn=false;
        instance=null;
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        NetworkOptimizer.logDebug("onStartCommand: intent="+intent);

        if(intent != null && intent.getAction() != null) {

            // Action names are compared ignoring case.
            if (intent.getAction().equalsIgnoreCase("STOP_SERVICE")) {
                stopForeground(true);
                stopSelf();
                return super.onStartCommand(intent, flags, startId);

            } else if (intent.getAction().equalsIgnoreCase("UPDATE_LIST") || intent.getAction().equalsIgnoreCase("START_AB")) {

                // Both actions need extras holding the two lists, since ArrayList's copy
                // constructor is handed them directly; each update replaces the lists whole.
                dontKillLauncher = intent.getExtras().getBoolean("dontKillLauncher");
                passiveApps = new ArrayList<>(intent.getExtras().getStringArrayList("passiveAppList"));
                exceptions = new ArrayList<>(intent.getExtras().getStringArrayList("exceptions"));
            }

            NetworkOptimizer.logDebug(passiveApps.size()+" apps acquired");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    Runnable boostRunnable=new Runnable() {
        public void run() {

            String currentPackage= NetworkOptimizer.getRecentForegroundPackage(usageStats);

            // Nothing happens on the first poll or while the same app stays in front, e.g. two
            // polls that both read com.example.game.
            if(lastPackage == null || lastPackage.equals(currentPackage)){
                // first poll or the same app is still in the foreground

            }else if(isPassiveApp(currentPackage)){

                // Reached only on a switch to a listed app; staying in that app does not boost it
                // again.
                NetworkOptimizer.logDebug(" = = = Boosting Selected App = = =");
                String name=currentPackage;

                try{
                    PackageInfo info=packageManager.getPackageInfo(currentPackage,0);
                    name=info.applicationInfo.loadLabel(packageManager).toString();

                }catch (PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                }

                toastHandler.post(()->showToast());

                NetworkOptimizer.showNotification(instance,getString(R.string.passive_boost),
                        "Optimizing "+name,true,null);

                // A new cleaner is built for each switch, with the launcher option and exceptions
                // as they stand at that moment.
                MemoryCleaner cleaner=new MemoryCleaner(AutoBoostService.this,false);
                cleaner.setDontKillLauncher(dontKillLauncher);
                cleaner.setExcludedPackages(exceptions);
                cleaner.cleanAsync(null);

            }else{
                // Any other switch, including one to no package, sets the idle text. A null
                // package is then stored, so the next poll acts as a first one.
                NetworkOptimizer.showNotification(instance,getString(R.string.passive_boost),getString(R.string.msg_passive_boost_idle),
                        true,null);
            }

            NetworkOptimizer.logDebug("Currently running package is "+currentPackage);
            lastPackage=currentPackage;
            // Reposted after each run until the screen turns off or the service is destroyed.
            handler.postDelayed(this,5000);
        }

        private void showToast(){

            Toast toast=Toast.makeText(AutoBoostService.this,"PASSIVE BOOST!",Toast.LENGTH_LONG);
            toast.show();
        }
    };

    BroadcastReceiver screenReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action=intent.getAction();

            if (Intent.ACTION_SCREEN_ON.equals(action)) {

                NetworkOptimizer.logDebug("screen is on...");

                // Already polling, e.g. after onCreate set screenOn; skipping avoids a second loop
                // on the handler.
                if(screenOn){
                    return;
                }
                handler.postDelayed(boostRunnable,5000);
                screenOn=true;

            }else if (Intent.ACTION_SCREEN_OFF.equals(action)) {

                NetworkOptimizer.logDebug("screen is off...");

                // Dropping the pending run pauses polling. lastPackage is kept, so the first poll
                // after screen-on compares against it.
                handler.removeCallbacks(boostRunnable);
                screenOn=false;
            }
        }
    };

    private boolean isPassiveApp(String packageName){

        // A null name never matches; otherwise the list is searched one entry at a time.
        if(packageName==null){
            return false;
        }

        boolean result=false;

        for(String app: passiveApps){
            if(packageName.equals(app)){
                result=true;
                break;
            }
        }

        return result;
    }
}
