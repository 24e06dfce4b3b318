/*
 * Runs a VPN whose interface routes only two /32 DNS addresses, so the device's DNS queries to
 * them enter the tunnel and other traffic does not. An activate intent tears down any earlier
 * session, establishes the interface, starts a DnsRequestHandler on its own thread and posts a
 * notification. A deactivate intent or onDestroy stops the handler, closes the interface and
 * clears the resolver cache. The static servers are shared state: the handler maps each DNS
 * address to one of them, and activate reads primaryServer's address, so primaryServer is set
 * before activation.
 */
package com.quavavel.internetbooster;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.quavavel.internetbooster.dns.DnsRequestHandler;
import com.quavavel.internetbooster.dns.DnsResolver;
import com.quavavel.internetbooster.dns.DnsServer;
import com.quavavel.internetbooster.dns.DnsSettings;
import com.quavavel.internetbooster.dns.DohResolver;
import com.quavavel.internetbooster.dns.DojResolver;
import com.quavavel.internetbooster.services.StatusBarBroadcastReceiver;

import java.io.IOException;

/**
 * The DNS changer: a VPN whose interface takes only the DNS queries sent to its two DNS addresses,
 * which stand for primaryServer and secondaryServer, and answers them through DNS over HTTPS.
 */
public class AppVpn extends VpnService {

    public static final String ACTION_ACTIVATE = "com.quavavel.internetbooster.ACTION_ACTIVATE";
    public static final String ACTION_DEACTIVATE = "com.quavavel.internetbooster.ACTION_DEACTIVATE";
    /**
     * The tunnel's own address; with prefix 32 it covers this single host.
     */
    public static final String ADDRESS = "10.111.222.1";
    /**
     * Given to the system as DNS servers and routed into the tunnel; DnsRequestHandler matches
     * packet destinations against these exact strings.
     */
    public static final String PRIMARY_DNS_ADDRESS = "10.111.222.2";
    public static final String SECONDARY_DNS_ADDRESS = "10.111.222.3";

    /**
     * Read by DnsRequestHandler to pick the server for each query and by DnsSettings to choose the
     * resolver mode.
     */
    public static DnsServer primaryServer;
    public static DnsServer secondaryServer;

    /**
     * Both fields are null while no session is active, which lets deactivate run any number of
     * times.
     */
    private ParcelFileDescriptor descriptor;
    private DnsRequestHandler handler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any action other than these two, falls through both branches and
        // changes nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_ACTIVATE.equals(action)) {
            activate();
        } else if (ACTION_DEACTIVATE.equals(action)) {
            deactivate();
        }
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    private void activate() {
        // Clears any earlier handler and interface, so a repeated activate leaves only one of
        // each.
        deactivate();

        Builder builder = new Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(ADDRESS, 32)
                .addDnsServer(PRIMARY_DNS_ADDRESS)
                .addDnsServer(SECONDARY_DNS_ADDRESS)
                .addRoute(PRIMARY_DNS_ADDRESS, 32)
                .addRoute(SECONDARY_DNS_ADDRESS, 32);
        try {
            // The app's own HTTPS requests to the servers go around the VPN.
            builder.addDisallowedApplication(getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // establish returns null when the VPN permission has not been granted or was revoked; the
        // service then stops itself.
        descriptor = builder.establish();
        if (descriptor == null) {
            NetworkOptimizer.logDebug("VPN interface not established");
            stopSelf();
            return;
        }

        handler = DnsSettings.getMode() == DnsSettings.MODE_HTTPS_JSON
                ? new DojResolver(descriptor, this) : new DohResolver(descriptor, this);
        // The thread keeps its own reference, so deactivate setting the field to null does not
        // change the handler it is already running.
        DnsRequestHandler running = handler;
        new Thread(() -> {
            // The cache is refreshed on the new thread, before the first packet is read.
            DnsResolver.refreshCache();
            running.run();
        }, "dns-request-handler").start();

        // The two request codes keep the settings and deactivate PendingIntents apart.
        PendingIntent settings = PendingIntent.getBroadcast(this, 1, new Intent(this, StatusBarBroadcastReceiver.class)
                .setAction(StatusBarBroadcastReceiver.settingsAction), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deactivate = PendingIntent.getBroadcast(this, 2, new Intent(this, StatusBarBroadcastReceiver.class)
                .setAction(StatusBarBroadcastReceiver.deactivateAction), PendingIntent.FLAG_UPDATE_CURRENT);
        NetworkOptimizer.showNotification(this, getString(R.string.app_name), primaryServer.getAddress(), true, settings,
                new Notification.Action.Builder(Icon.createWithResource(this, R.mipmap.ic_launcher_foreground),
                        "Deactivate", deactivate).build());
    }

    private void deactivate() {
        if (handler != null) {
            // stop only sets a flag; the handler's thread leaves its loop at the next check.
            handler.stop();
            handler = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            descriptor = null;
        }
        DnsResolver.clearCache();
        // The true argument also removes the notification.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        deactivate();
        super.onDestroy();
    }
}
