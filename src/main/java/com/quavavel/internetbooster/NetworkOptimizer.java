/*
 * Static helpers for an Android app that applies network tweaks and sets DNS servers on a VPN
 * service. The class holds the property names, kernel paths and shell commands for the tweaks,
 * builds the app's notification, and starts or stops the AppVpn service. activateVpn picks primary
 * and secondary DnsServer objects, either the stored ones or ones built from caller options, puts
 * them on AppVpn's static fields, and then starts the service with an activate action.
 * deactivateVpn sends a deactivate action before stopping the service. saveSelectedPackage stores
 * a chosen package in private preferences, and getSelectedAppInfo reads it back, packing the app's
 * label, version and compressed icon into an AppListModel.
 */
package com.quavavel.internetbooster;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.quavavel.internetbooster.dns.DnsServer;
import com.quavavel.internetbooster.dns.AppListModel;
import com.quavavel.internetbooster.dns.DnsResolver;

import java.io.ByteArrayOutputStream;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class NetworkOptimizer {
	/**
	 * Property keys in the same order as the setprop commands in shellCommands: the two MTU keys
	 * first, then one net.tcp.buffersize key per network type. shellCommands sets each of those
	 * buffersize keys to the same six comma-separated values.
	 */
	public static String[] systemProperties = new String[]{
        "persist.data_dsc_mtu",
        "persist.data_netmgrd_mtu",
        "net.tcp.buffersize.default",
        "net.tcp.buffersize.wifi",
        "net.tcp.buffersize.umts",
        "net.tcp.buffersize.edge",
        "net.tcp.buffersize.gprs",
        "net.tcp.buffersize.evdo",
        "net.tcp.buffersize.evdo_a",
        "net.tcp.buffersize.evdo_b",
        "net.tcp.buffersize.hsdpa",
        "net.tcp.buffersize.hspa",
        "net.tcp.buffersize.hsupa",
        "net.tcp.buffersize.lte"
};
	/**
	 * Kernel files in the same order as the echo commands in shellCommands that write them. The
	 * list ends with /system/etc/sysctl.conf, which those commands rebuild line by line rather
	 * than write a single value into.
	 */
	public static String[] procSysctlPaths = new String[]{
        "/proc/sys/net/ipv4/conf/default/secure_redirects",
        "/proc/sys/net/ipv4/conf/default/accept_redirects",
        "/proc/sys/net/ipv4/conf/default/accept_source_route",
        "/proc/sys/net/ipv4/conf/all/secure_redirects",
        "/proc/sys/net/ipv4/conf/all/accept_redirects",
        "/proc/sys/net/ipv4/conf/all/accept_source_route",
        "/proc/sys/net/ipv4/ip_forward",
        "/proc/sys/net/ipv4/ip_dynaddr",
        "/proc/sys/net/ipv4/ip_no_pmtu_disc",
        "/proc/sys/net/ipv4/tcp_ecn",
        "/proc/sys/net/ipv4/tcp_timestamps",
        "/proc/sys/net/ipv4/tcp_tw_reuse",
        "/proc/sys/net/ipv4/tcp_fack",
        "/proc/sys/net/ipv4/tcp_sack",
        "/proc/sys/net/ipv4/tcp_dsack",
        "/proc/sys/net/ipv4/tcp_rfc1337",
        "/proc/sys/net/ipv4/tcp_tw_recycle",
        "/proc/sys/net/ipv4/tcp_window_scaling",
        "/proc/sys/net/ipv4/tcp_moderate_rcvbuf",
        "/proc/sys/net/ipv4/tcp_no_metrics_save",
        "/proc/sys/net/ipv4/tcp_synack_retries",
        "/proc/sys/net/ipv4/tcp_syn_retries",
        "/proc/sys/net/ipv4/tcp_keepalive_probes",
        "/proc/sys/net/ipv4/tcp_keepalive_intvl",
        "/proc/sys/net/ipv4/tcp_fin_timeout",
        "/proc/sys/net/ipv4/tcp_keepalive_time",
        "/proc/sys/net/core/rmem_max",
        "/proc/sys/net/core/wmem_max",
        "/proc/sys/net/core/rmem_default",
        "/proc/sys/net/core/wmem_default",
        "/system/etc/sysctl.conf"
};
	/**
	 * Sets an MTU of 1500 on each listed rmnet, eth, wlan and tiwlan interface, then runs the
	 * setprop values for systemProperties, then one echo per procSysctlPaths entry, then the
	 * sysctl.conf lines. Order matters for sysctl.conf: its first echo uses > and truncates the
	 * file, and every later one appends with >>. Any line moved ahead of that first echo would
	 * have its output wiped.
	 */
	public static String[] shellCommands = new String[]{
        "adb remount",
        "ip link set dev rmnet0 mtu 1500",
        "ip link set dev rmnet1 mtu 1500",
        "ip link set dev rmnet2 mtu 1500",
        "ip link set dev rmnet3 mtu 1500",
        "ip link set dev rmnet4 mtu 1500",
        "ip link set dev rmnet5 mtu 1500",
        "ip link set dev rmnet6 mtu 1500",
        "ip link set dev rmnet7 mtu 1500",
        "ip link set dev eth0 mtu 1500",
        "ip link set dev eth1 mtu 1500",
        "ip link set dev eth2 mtu 1500",
        "ip link set dev eth3 mtu 1500",
        "ip link set dev eth4 mtu 1500",
        "ip link set dev wlan0 mtu 1500",
        "ip link set dev wlan1 mtu 1500",
        "ip link set dev wlan2 mtu 1500",
        "ip link set dev wlan3 mtu 1500",
        "ip link set dev tiwlan0 mtu 1500",
        "ip link set dev tiwlan1 mtu 1500",
        "ip link set dev tiwlan2 mtu 1500",
        "ip link set dev tiwlan3 mtu 1500",
        "ip link set dev tiwlan4 mtu 1500",
        "setprop persist.data_dsc_mtu 1500",
        "setprop persist.data_netmgrd_mtu 1500",
        "setprop net.tcp.buffersize.default 4096,62780,256960,4096,62780,256960",
        "setprop net.tcp.buffersize.wifi    4096,62780,256960,4096,62780,256960",
        "setprop net.tcp.buffersize.umts    4096,62780,256960,4096,62780,256960",
        "setprop net.tcp.buffersize.edge    4096,62780,256960,4096,62780,256960",
        "setprop net.tcp.buffersize.gprs    4096,62780,256960,4096,62780,256960",
        "setprop net.tcp.buffersize.evdo    4096,62780,256960,4096,62780,256960",
        "setprop net.tcp.buffersize.evdo_a  4096,62780,256960,4096,62780,256960",
        "setprop net.tcp.buffersize.evdo_b  4096,62780,256960,4096,62780,256960",
        "setprop net.tcp.buffersize.hsdpa   4096,62780,256960,4096,62780,256960",
        "setprop net.tcp.buffersize.hspa    4096,62780,256960,4096,62780,256960",
        "setprop net.tcp.buffersize.hsupa   4096,62780,256960,4096,62780,256960",
        "setprop net.tcp.buffersize.lte     4096,62780,256960,4096,62780,256960",
        "echo 0 > /proc/sys/net/ipv4/conf/default/secure_redirects", 
        "echo 0 > /proc/sys/net/ipv4/conf/default/accept_redirects" , 
        "echo 0 > /proc/sys/net/ipv4/conf/default/accept_source_route",
        "echo 0 > /proc/sys/net/ipv4/conf/all/secure_redirects"  , 
        "echo 0 > /proc/sys/net/ipv4/conf/all/accept_redirects" , 
        "echo 0 > /proc/sys/net/ipv4/conf/all/accept_source_route",
        "echo 0 > /proc/sys/net/ipv4/ip_forward",
        "echo 0 > /proc/sys/net/ipv4/ip_dynaddr", 
        "echo 0 > /proc/sys/net/ipv4/ip_no_pmtu_disc",
        "echo 0 > /proc/sys/net/ipv4/tcp_ecn",
        "echo 0 > /proc/sys/net/ipv4/tcp_timestamps", 
        "echo 1 > /proc/sys/net/ipv4/tcp_tw_reuse", 
        "echo 1 > /proc/sys/net/ipv4/tcp_fack",
        "echo 1 > /proc/sys/net/ipv4/tcp_sack"   , 
        "echo 1 > /proc/sys/net/ipv4/tcp_dsack", 
        "echo 1 > /proc/sys/net/ipv4/tcp_rfc1337", 
        "echo 1 > /proc/sys/net/ipv4/tcp_tw_recycle",
        "echo 1 > /proc/sys/net/ipv4/tcp_window_scaling", 
        "echo 1 > /proc/sys/net/ipv4/tcp_moderate_rcvbuf", 
        "echo 1 > /proc/sys/net/ipv4/tcp_no_metrics_save", 
        "echo 2 > /proc/sys/net/ipv4/tcp_synack_retries", 
        "echo 2 > /proc/sys/net/ipv4/tcp_syn_retries" , 
        "echo 5 > /proc/sys/net/ipv4/tcp_keepalive_probes", 
        "echo 30 > /proc/sys/net/ipv4/tcp_keepalive_intvl",
        "echo 30 > /proc/sys/net/ipv4/tcp_fin_timeout", 
        "echo 1800 > /proc/sys/net/ipv4/tcp_keepalive_time", 
        "echo 256960 > /proc/sys/net/core/rmem_max", 
        "echo 256960 > /proc/sys/net/core/wmem_max", 
        "echo 256960 > /proc/sys/net/core/rmem_default", 
        "echo 256960 > /proc/sys/net/core/wmem_default", 
        "echo net.ipv4.tcp_ecn = 0 > /system/etc/sysctl.conf", 
        "echo net.ipv4.route.flush = 1  >> /system/etc/sysctl.conf",
        "echo net.ipv4.tcp_rfc1337 = 1 >> /system/etc/sysctl.conf", 
        "echo net.ipv4.ip_no_pmtu_disc = 0 >> /system/etc/sysctl.conf", 
        "echo net.ipv4.tcp_sack = 1 >> /system/etc/sysctl.conf", 
        "echo net.ipv4.tcp_fack = 1 >> /system/etc/sysctl.conf", 
        "echo net.ipv4.tcp_window_scaling = 1 >> /system/etc/sysctl.conf", 
        "echo net.ipv4.tcp_timestamps = 1 >> /system/etc/sysctl.conf",
        "echo net.ipv4.tcp_rmem = 4096 39000 187000 >> /system/etc/sysctl.conf", 
        "echo net.ipv4.tcp_wmem = 4096 39000 187000 >> /system/etc/sysctl.conf", 
        "echo net.ipv4.tcp_mem = 187000 187000 187000 >> /system/etc/sysctl.conf", 
        "echo net.ipv4.tcp_no_metrics_save = 1 >> /system/etc/sysctl.conf", 
        "echo net.ipv4.tcp_moderate_rcvbuf = 1 >> /system/etc/sysctl.conf"
};

    /**
     * Builds and shows the app's single notification. When ongoing is true it is posted through
     * startForeground, which also moves the service to the foreground; otherwise it goes through
     * NotificationManager as a notification that a tap dismisses.
     */
    public static void showNotification(Service service, String title, String content, boolean ongoing, PendingIntent pendingIntent, Notification.Action... actions) {
        String packageName = service.getPackageName();

        // A null intent falls back to opening MainActivity on tap. With request code 0 and
        // FLAG_UPDATE_CURRENT, each call reuses and refreshes the same PendingIntent instead of
        // creating another.
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification.Builder builder = new Notification.Builder(service)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent);

        // Auto-cancel is set only for non-ongoing notifications, so a tap does not remove the
        // ongoing one.
        if (!ongoing) {
            builder.setAutoCancel(true);
        }
        // With no actions passed, the varargs array is empty and the loop adds nothing.
        for (Notification.Action action : actions) {
            builder.addAction(action);
        }

        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a channel is required, and its id here is the package name. Creating it
        // again on each call is harmless, because an existing channel id is not duplicated and its
        // importance is not changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(packageName);
            notificationManager.createNotificationChannel(new NotificationChannel(packageName, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
        }

        // Both branches use id 12, so a later call replaces the notification from an earlier one
        // instead of adding a second.
        if (ongoing) {
            service.startForeground(12, builder.build());
        } else {
            notificationManager.notify(12, builder.build());
        }
    }

    /**
     * Renders a drawable into a new bitmap of exactly width by height, stretching it to fit
     * through setBounds. ARGB_4444 uses 2 bytes per pixel, so the 64x64 icon built in
     * getSelectedAppInfo takes 64*64*2 = 8192 bytes before compression.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(newBitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return newBitmap;
    }

    /**
     * Scans usage events from the last 60 seconds (1000 * 60 ms) in order and keeps one candidate
     * package: the one most recently moved to the foreground that has not since moved to the
     * background. Example: A foreground, B foreground, A background leaves B. But A foreground, B
     * foreground, B background ends with null, not A, because only one candidate is kept. With no
     * events at all it returns null.
     */
    public static String getRecentForegroundPackage(UsageStatsManager usageStatsManager) {
        long time = System.currentTimeMillis();

        UsageEvents usageEvents = usageStatsManager.queryEvents(time - (1000 * 60), time);

        String packageName = null;
        while (usageEvents.hasNextEvent()) {
            // A fresh Event object is filled by each getNextEvent call.
            UsageEvents.Event event = new UsageEvents.Event();
            usageEvents.getNextEvent(event);
            int eventType = event.getEventType();
            if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                packageName = event.getPackageName();
            } else if (eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                // The last foreground package went to the background again: forget it and keep scanning
                if (event.getPackageName().equals(packageName)) {
                    packageName = null;
                }
            }
        }
        return packageName;
    }

    public static String getMimeType(ContentResolver resolver, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            return resolver.getType(uri);
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
    }

    /**
     * Reads the package saved by saveSelectedPackage from the same "internal" file and key.
     * Returns null if nothing is saved or the package is no longer installed. The app's details
     * are carried in AppListModel fields: query holds the package name, resolvedAddress the
     * version name, retries the version code, and serverHost a 64x64 icon as Base64 WebP.
     */
    public static AppListModel getSelectedAppInfo(Context context) {
        SharedPreferences internalPreferences = context.getSharedPreferences("internal", Context.MODE_PRIVATE);
        // A null default marks that nothing was saved, which is also the case after
        // saveSelectedPackage was called with null.
        String packageName = internalPreferences.getString("selected-package", null);
        if (packageName == null) {
            return null;
        }

        // Stays null when getPackageInfo throws, which is how a missing package becomes a null
        // return.
        AppListModel appListModel = null;

        try {
            PackageManager packageManager = context.getPackageManager();

            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            appListModel = new AppListModel();
            appListModel.setName(packageInfo.applicationInfo.loadLabel(packageManager).toString());
            appListModel.setQuery(packageInfo.packageName);
            appListModel.setResolvedAddress(packageInfo.versionName);
            appListModel.setRetries(packageInfo.versionCode);
            // The icon is loaded, drawn at 64x64, compressed to WebP and Base64-encoded in one
            // chain.
            appListModel.setServerHost(encodeBitmapToBase64(drawableToBitmap(packageInfo.applicationInfo.loadIcon(packageManager), 64, 64)));
            // Always starts inactive; nothing here reads the current VPN state.
            appListModel.setActive(false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appListModel;
    }

    /**
     * Compresses lossily at quality 70 into memory. Base64.DEFAULT splits the output into lines
     * with newline characters, so consumers must accept or strip them.
     */
    public static String encodeBitmapToBase64(Bitmap imageBitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        imageBitmap.compress(Bitmap.CompressFormat.WEBP, 70, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Explicit intent for AppVpn with no action; callers add the action they need.
     */
    public static Intent createVpnIntent(Context context) {
        return new Intent(context, AppVpn.class);
    }

    /**
     * Logs only when AdConfig.debug is set. Appending "" turns a null message into the text null,
     * so Log.d always gets a string.
     */
    public static void logDebug(String message) {
        if (AdConfig.debug) {
            Log.d("INTERNET OPTIMIZATIONS", message + "");
        }
    }

	/**
	 * A null or key-less options object selects the servers whose ids DnsResolver has stored.
	 * Otherwise the "primary" and "secondary" strings are turned into servers. Both are placed on
	 * AppVpn's static fields before the service is started, so the activate intent never goes out
	 * with the previous servers in place.
	 */
	public static void activateVpn(Context context, JSObject options) {
        if (options == null || options.length() <= 0) {
            AppVpn.primaryServer = (DnsServer) DnsResolver.findServer(DnsResolver.getPrimaryId()).clone();
            AppVpn.secondaryServer = (DnsServer) DnsResolver.findServer(DnsResolver.getSecondaryId()).clone();
        } else {
            AppVpn.primaryServer = (DnsServer) DnsResolver.createServer(options.getString("primary")).clone();
            AppVpn.secondaryServer = (DnsServer) DnsResolver.createServer(options.getString("secondary")).clone();
        }

        Intent vpnIntent = NetworkOptimizer.createVpnIntent(context).setAction("com.quavavel.internetbooster.ACTION_ACTIVATE");

        // From Android O, a service started this way must call startForeground soon after, which
        // showNotification does when ongoing is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, vpnIntent);
        } else {
            context.startService(vpnIntent);
        }
    }

    public static void deactivateVpn(Context context) {
        // The deactivate action is delivered first so the service receives it, then stopService
        // stops it. stopService needs no action on its intent because it matches the service by
        // component.
        context.startService(NetworkOptimizer.createVpnIntent(context).setAction("com.quavavel.internetbooster.ACTION_DEACTIVATE"));
        context.stopService(NetworkOptimizer.createVpnIntent(context));
    }

    public static void saveSelectedPackage(Context context, String packageName) {
        SharedPreferences internalPreferences = context.getSharedPreferences("internal", Context.MODE_PRIVATE);
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so an immediate getSelectedAppInfo sees the new value. A null packageName removes the
        // key.
        internalPreferences.edit().putString("selected-package", packageName).apply();
    }
}
