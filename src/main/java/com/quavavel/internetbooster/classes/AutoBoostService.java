/*
 * Runs as a foreground service that polls every five seconds for the app in the foreground and
 * starts a boost when the foreground switches to an app on the boost list. onCreate sets up the
 * handlers, system services and list, then posts monitorTask, which compares each reading with
 * lastPackage and reschedules itself. showNotification keeps the ongoing notification text in step
 * with the current state. onStartCommand can stop the service or reload the list, and onDestroy
 * cancels the pending poll.
 */
package com.quavavel.internetbooster.classes;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import app.booster.core.Utils;
import app.booster.core.tasks.BoostTask;
import app.booster.core.tasks.model.BoostApp;

import com.quavavel.internetbooster.MainActivity;
import com.quavavel.internetbooster.R;

import java.util.ArrayList;
import java.util.List;

public class AutoBoostService extends Service {
    public Handler handler;
    public Runnable monitorTask;

    public Handler uiHandler;

    public UsageStatsManager usageStatsManager;
    public ActivityManager activityManager;

    public List<BoostApp> boostList;
    public String lastPackage;

    public AutoBoostService() {
        // The task is built here but reads fields that are set in onCreate, so it must not run
        // before onCreate posts it.
        monitorTask = new Runnable() {
            @Override
            public void run() {
                String currentPackage = null;

                int currentApiVersion = Build.VERSION.SDK_INT;
                if (currentApiVersion > 20) {
                    UsageStatsManager usageStatsManager = AutoBoostService.this.usageStatsManager;

                    if (currentApiVersion > 20) {
                        long time = System.currentTimeMillis();
                        // Only the last minute of usage events is read; if no app changed state in
                        // that window, currentPackage stays null.
                        UsageEvents usageEvents = usageStatsManager.queryEvents(time - 1000 * 60, time);

                        // Track the package last moved to the foreground; clear it once that package goes to the background
                        while (usageEvents.hasNextEvent()) {
                            UsageEvents.Event event = new UsageEvents.Event();
                            usageEvents.getNextEvent(event);

                            int eventType = event.getEventType();

                            // Events are read in order, so the last foreground move wins. For
                            // example, foreground a, foreground b, background b leaves null, while
                            // foreground a, foreground b, background a leaves b.
                            if (eventType != UsageEvents.Event.MOVE_TO_FOREGROUND) {
                                if (eventType == UsageEvents.Event.MOVE_TO_BACKGROUND && event.getPackageName().equals(currentPackage)) {
                                    currentPackage = null;
                                }
                            } else {
                                currentPackage = event.getPackageName();
                            }
                        }
                    }
                } else {
                    // Before API 21, the top activity of the first running task names the
                    // foreground package.
                    ActivityManager.RunningTaskInfo task = AutoBoostService.this.activityManager.getRunningTasks(1).get(0);

                    currentPackage = task.topActivity.getPackageName();
                }

                // The first poll only records a package, and the later steps run only when the
                // package changes; a change to null or to an unlisted app shows IDLE.
                if (AutoBoostService.this.lastPackage != null) {
                    if (!AutoBoostService.this.lastPackage.equals(currentPackage)) {

                        // For example, with last "a" and a listed current "b", one poll shows the
                        // toast and the notification and starts BoostTask; later polls that keep
                        // reading "b" do nothing more.
                        if (AutoBoostService.this.isListed(currentPackage)) {


                            Utils.log();

                            AutoBoostService.this.uiHandler.post(() -> Toast.makeText(AutoBoostService.this, "PASSIVE BOOST!", Toast.LENGTH_LONG).show());


                            AutoBoostService.this.showNotification(AutoBoostService.this.getString(R.string.passive_boost), "Optimizing " + currentPackage, true);


                            new BoostTask(AutoBoostService.this, false).execute();
                        } else {
                            AutoBoostService.this.showNotification(AutoBoostService.this.getString(R.string.passive_boost), "IDLE", true);
                        }
                    }
                }

                String log = "Currently running package is " + currentPackage;
                Utils.log();


                AutoBoostService.this.lastPackage = currentPackage;

                // Reposting on the same handler keeps a single poll pending; removeCallbacks in
                // onDestroy ends the loop.
                AutoBoostService.this.handler.postDelayed(AutoBoostService.this.monitorTask, 5000);
            }
        };
    }

    /**
     * Scans boostList by package name. Null, which the monitor passes when it finds no foreground
     * app, is never listed.
     */
    public final boolean isListed(String packageName) {
        if (packageName == null) {
            return false;
        }

        for (BoostApp app : boostList) {
            if (packageName.equals(app.packageName)) {
                return true;
            }
        }

        return false;
    }

    public final void showNotification(String title, String content, boolean foreground) {
        // The package name doubles as the channel id, and IMPORTANCE_MIN keeps the channel quiet.
        final String CHANNEL_ID = getPackageName();

        Intent notificationIntent = new Intent(this, MainActivity.class);


        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
        }


        Notification notification = builder.build();

        // Both paths use id 1, so a later notify updates the foreground notification in place
        // instead of adding a second one.
        if (foreground) {
            startForeground(1, notification);
        } else {
            manager.notify(1, notification);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        super.onCreate();


        // Both handlers are created on the main thread inside onCreate, so they post to the main
        // looper, and monitorTask and the toast run there.
        handler = new Handler();
        uiHandler = new Handler();

        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        boostList = Utils.getBoostApps();
        // A missing list becomes empty so that isListed can iterate without a null check;
        // UPDATE_LIST applies the same rule.
        if (boostList == null) {
            boostList = new ArrayList<>();
        }

        // The condition reduces to API 21 and later. Below that, usageStatsManager stays null and
        // the monitor reads ActivityManager instead.
        if ((Build.VERSION.SDK_INT > 20 && Build.VERSION.SDK_INT < 22) || Build.VERSION.SDK_INT >= 22) {
            usageStatsManager = (UsageStatsManager) getSystemService("usagestats");
        }

        handler.post(monitorTask);


        showNotification(getString(R.string.passive_boost), "IDLE", true);
    }

    @Override
    public void onDestroy() {
        Utils.log();


        handler.removeCallbacks(monitorTask);


        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String log = "onStartCommand: intent=" + intent;
        Utils.log();


        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase("STOP_SERVICE")) {
                // Removing the notification and stopping the service leads to onDestroy, which
                // cancels the next poll.
                stopForeground(true);
                stopSelf();
            } else if (intent.getAction().equalsIgnoreCase("UPDATE_LIST")) {
                boostList = Utils.getBoostApps();
                if (boostList == null) {
                    boostList = new ArrayList<>();
                }
            }
        }


        return super.onStartCommand(intent, flags, startId);
    }
}
