/*
 * Builds a list of the installed and enabled packages, other than com.quavavel.internetbooster, on
 * a one-off worker thread. Each package becomes an AppListModel holding its label, version, system
 * flag and a 64x64 Base64 icon. startLoading hands loadInBackground to a fresh single-thread
 * executor. loadInBackground calls collectApps, which reports progress from the worker thread,
 * then posts the finished list to the main looper. There deliverResult gives the list to the
 * listener field as it stands at that moment and clears the loading flag.
 */
package com.quavavel.internetbooster.system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.quavavel.internetbooster.NetworkOptimizer;
import com.quavavel.internetbooster.dns.AppListModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppLister {

    private final PackageManager packageManager;
    private AppListListener listener;
    private boolean loading = false;

    public interface AppListListener {
        void onAppsLoaded(List<AppListModel> installedApps);
        void onProgress(int total,int current);
    }

    public AppLister(Context context) {
        this.packageManager = context.getPackageManager();
    }

    /**
     * Returns the installed and enabled apps, excluding this app.
     */
    @SuppressLint("QueryPermissionsNeeded")
    private List<AppListModel> collectApps(
            AppListListener listener) {
        // Flags 0 asks for no extra package data; only the base PackageInfo fields read below are
        // needed.
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        List<AppListModel> listInstalledApps = new ArrayList<>();

        int numberPackages = packages.size();
        // i counts every package, including skipped and disabled ones, so progress can jump: with
        // 50 packages and entries 3 and 4 disabled, onProgress goes (50, 2) then (50, 5). Since i
        // is zero-based, the reported current never reaches total.
        for (int i = 0; i < numberPackages; i++) {
            PackageInfo p = packages.get(i);

            if ("com.quavavel.internetbooster".equals(p.packageName)) {
                continue;
            }
            // AppListModel fields carry app data here: query holds the package name,
            // resolvedAddress the version name, retries the version code, serverHost the Base64
            // icon and active the system flag.
            AppListModel app = new AppListModel();
            // Icon and label are loaded before the enabled check, so disabled packages still cost
            // an icon render.
            Drawable appIcon = p.applicationInfo.loadIcon(packageManager);
            String appName = p.applicationInfo.loadLabel(packageManager).toString();
            String packageName = p.packageName;
            String versionName = p.versionName;
            int versionCode = p.versionCode;

            app.setName(appName);
            app.setQuery(packageName);
            app.setResolvedAddress(versionName);
            app.setRetries(versionCode);
            app.setServerHost(NetworkOptimizer.encodeBitmapToBase64(NetworkOptimizer.drawableToBitmap(appIcon, 64, 64)));

            app.setActive(isSystemApp(packageName));

            // Disabled apps, and apps whose lookup fails, are left out of the list and report no
            // progress.
            if (isAppEnabled(packageName)) {
                listInstalledApps.add(app);
                if (listener != null) {
                    listener.onProgress(numberPackages,i);
                }
            }
        }
        return listInstalledApps;
    }

    /**
     * Checks if an app is enabled or not.
     */
    private boolean isAppEnabled(String packageName) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(packageName, 0);
            if (appInfo != null) {
                return appInfo.enabled;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // if we're here, an exception occurred.
        }

        // A failed lookup or null info ends here and counts the app as disabled, which drops it
        // from the list.
        NetworkOptimizer.logDebug("failed to determine if app is enabled");
        return false;
    }

    /**
     * Checks if the app is a system app.
     */
    private boolean isSystemApp(String packageName) {
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            // FLAG_SYSTEM is one bit of flags, so the mask test is true only when that bit is set;
            // a failed lookup gives false.
            return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            NetworkOptimizer.logDebug("failed to determine if app is system");
            e.printStackTrace();
        }
        return false;
    }

    private void deliverResult(List<AppListModel> results) {
        if (listener != null) {
            listener.onAppsLoaded(results);
        }

        // Cleared only after the listener returns, on the main thread, so isLoading stays true
        // through onAppsLoaded.
        loading = false;
    }

    private void loadInBackground() {
        // Set on the worker thread, so right after startLoading returns, isLoading can still read
        // false until this task starts.
        loading = true;

        Handler mainThread = new Handler(Looper.getMainLooper());

        List<AppListModel> appList = collectApps(listener);

        mainThread.post(() -> {
            deliverResult(appList);
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public void setListener(AppListListener listener) {
        this.listener = listener;
    }

    public void startLoading() {
        // Each call gets its own executor; shutdown lets the queued task run and then lets the
        // thread end, so two calls load in parallel.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> loadInBackground());
        executor.shutdown();
    }
}
