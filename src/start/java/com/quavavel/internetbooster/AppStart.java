package com.quavavel.internetbooster;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.record.Record;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import doh.DohServer;

/**
 * The start command (see README): starts MainActivity under Robolectric and, for each line
 * "method {json}" of the file named by -Dcalls, calls IBNativePlugin as the web page does and prints
 * the result, the error and the events. A line "dns {server, name, type}" does the device's part
 * instead: it sends that DNS query into the VPN and prints the answer. "${doh}" in a line stands for
 * the local DNS-over-HTTPS server started on the records file named by -Ddoh.records.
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
            JSONObject result = client.call(parts[0], options, options.optLong("timeout", 30000));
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
}
