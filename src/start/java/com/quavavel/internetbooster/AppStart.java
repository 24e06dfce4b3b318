package com.quavavel.internetbooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.record.Record;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import doh.DohServer;

/**
 * The start command (see README): starts MainActivity under Robolectric and, for each line
 * "method {json}" of the file named by -Dcalls, calls IBNativePlugin as the web page does and prints
 * the result, the error and the events. A line "dns {server, name, type}" does the device's part
 * instead: it sends that DNS query into the VPN and prints the answer; "open {package}" installs that
 * app if needed, brings it to the foreground and lets five seconds pass for the services that watch. "${doh}" in a line stands for
 * the local DNS-over-HTTPS server started on the records file named by -Ddoh.records. An option
 * "timeout" (ms, 30000 if none) is how long it waits for an answer; the plugin doesn't get it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnInterface.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        String doh = "";
        if (System.getProperty("doh.records") != null) {
            DohServer server = new DohServer(new File(System.getProperty("doh.records")), new File("stubs/doh/localhost.p12"));
            doh = "localhost:" + server.port();
        }
        ShadowLog.stream = System.out;
        // The device's memory as a phone reports it: this machine's MemAvailable and MemTotal, in bytes.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(new File("/proc/meminfo").toPath())) {
            String[] fields = line.split("\\s+");
            if (fields[0].equals("MemAvailable:")) {
                memory.availMem = Long.parseLong(fields[1]) * 1024;
            } else if (fields[0].equals("MemTotal:")) {
                memory.totalMem = Long.parseLong(fields[1]) * 1024;
            }
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BridgeClient client = new BridgeClient(activity);
        Map<String, String> listeners = new LinkedHashMap<>();
        for (String event : new String[]{"boostProgress", "appListProgress", "appEvent", "appEventError"}) {
            listeners.put(client.listen(event), event);
        }
        System.out.println("started: " + activity.getBridge().getWebView().getUrl());

        for (String line : Files.readAllLines(new File(System.getProperty("calls")).toPath())) {
            line = line.trim().replace("${doh}", doh);
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            JSONObject options = new JSONObject(parts.length > 1 ? parts[1] : "{}");
            System.out.println("> " + line);
            if (parts[0].equals("dns")) {
                DnsMessage query = DnsMessage.builder().setId(7).setRecursionDesired(true)
                        .setQuestion(new org.minidns.dnsmessage.Question(options.getString("name"),
                                Record.TYPE.valueOf(options.optString("type", "A")))).build();
                VpnInterface.sendQuery(options.optString("server", AppVpn.PRIMARY_DNS_ADDRESS), query.toArray());
                byte[] answer = VpnInterface.receiveAnswer(10000);
                System.out.println(answer == null ? "no answer" : new DnsMessage(answer).toString());
                continue;
            }
            long timeout = options.optLong("timeout", 30000);
            options.remove("timeout");
            if (parts[0].equals("open")) {
                open(options.getString("package"));
                continue;
            }
            JSONObject result = client.call(parts[0], options, timeout);
            System.out.println(result == null ? "no answer in time" : result.toString());
            for (android.app.Activity opened : client.opened) {
                System.out.println("opened " + opened.getClass().getSimpleName() + (opened.isFinishing() ? " (closed)" : ""));
            }
            client.opened.clear();
            for (Map.Entry<String, String> listener : listeners.entrySet()) {
                for (JSONObject event : client.take(listener.getKey())) {
                    System.out.println("event " + listener.getValue() + ": " + event.opt("data"));
                }
            }
        }
    }

    private static void open(String packageName) {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(application.getPackageManager()).installPackage(info);
        UsageStatsManager usage = (UsageStatsManager) application.getSystemService("usagestats");
        // One millisecond back: Robolectric's queryEvents(begin, end) leaves out events stamped at end,
        // and the poll may fall in this very millisecond.
        shadowOf(usage).addEvent(packageName, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }
}
