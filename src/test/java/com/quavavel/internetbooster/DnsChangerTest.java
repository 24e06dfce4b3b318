package com.quavavel.internetbooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;
import org.minidns.record.MX;
import org.minidns.record.Record;
import org.minidns.record.TXT;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import doh.DohServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnInterface.class)
public class DnsChangerTest {

    private DohServer server;
    private BridgeClient client;

    @Before
    public void startServerAndApp() throws Exception {
        File records = File.createTempFile("records", ".json");
        Files.write(records.toPath(), "{\"example.com.\": {\"A\": [\"192.0.2.10\"], \"AAAA\": [\"2001:db8::10\"], \"TXT\": [\"v=shop1\"], \"MX\": [\"10 mail.example.com.\"]}}".getBytes());
        server = new DohServer(records, new File("stubs/doh/localhost.p12"));
        client = new BridgeClient(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void activate(String primary, String secondary) throws Exception {
        JSONObject options = new JSONObject().put("primary", primary).put("secondary", secondary);
        assertTrue(client.call("activateVpn", options, 5000).getBoolean("success"));
    }

    private static DnsMessage query(Record.TYPE type) {
        return DnsMessage.builder().setId(7).setRecursionDesired(true)
                .setQuestion(new Question("example.com.", type)).build();
    }

    /** The answer that comes out of the VPN interface; null if none comes. */
    private DnsMessage ask(String dnsAddress, DnsMessage query) throws Exception {
        try {
            VpnInterface.sendQuery(dnsAddress, query.toArray());
        } catch (IOException closed) {
            return null;
        }
        byte[] answer = VpnInterface.receiveAnswer(5000);
        return answer == null ? null : new DnsMessage(answer);
    }

    @Test
    public void wireFormatServerAnswersThroughTheVpn() throws Exception {
        activate("localhost:" + server.port() + "/dns-query", "localhost:" + server.port() + "/dns-query");
        DnsMessage answer = ask(AppVpn.PRIMARY_DNS_ADDRESS, query(Record.TYPE.A));
        assertEquals(7, answer.id);
        assertTrue(answer.qr);
        assertEquals("192.0.2.10", answer.answerSection.get(0).payloadData.toString());
    }

    @Test
    public void jsonServerAnswersEachServerAddressAndType() throws Exception {
        activate("localhost:" + server.port() + "/resolve", "localhost:" + server.port() + "/resolve");
        DnsMessage a = ask(AppVpn.PRIMARY_DNS_ADDRESS, query(Record.TYPE.A));
        assertEquals(7, a.id);
        assertEquals("192.0.2.10", a.answerSection.get(0).payloadData.toString());
        DnsMessage aaaa = ask(AppVpn.SECONDARY_DNS_ADDRESS, query(Record.TYPE.AAAA));
        assertEquals(Record.TYPE.AAAA, aaaa.answerSection.get(0).type);
        assertEquals(300, aaaa.answerSection.get(0).ttl);
        TXT txt = (TXT) ask(AppVpn.PRIMARY_DNS_ADDRESS, query(Record.TYPE.TXT)).answerSection.get(0).payloadData;
        assertEquals("v=shop1", txt.getText());
        MX mx = (MX) ask(AppVpn.SECONDARY_DNS_ADDRESS, query(Record.TYPE.MX)).answerSection.get(0).payloadData;
        assertEquals(10, mx.priority);
        assertEquals("mail.example.com", mx.target.toString());
        assertEquals("Custom DNS server", AppVpn.primaryServer.getDescription());
    }

    @Test
    public void unreachableServerAnswersWithTheQueryItself() throws Exception {
        activate("localhost:1/dns-query", "localhost:1/dns-query");
        DnsMessage query = query(Record.TYPE.A);
        assertArrayEquals(query.toArray(), ask(AppVpn.PRIMARY_DNS_ADDRESS, query).toArray());
    }

    @Test
    public void deactivateStopsAnswering() throws Exception {
        activate("localhost:" + server.port() + "/dns-query", "localhost:" + server.port() + "/dns-query");
        assertTrue(client.call("deactivateVpn", new JSONObject(), 5000).getBoolean("success"));
        client.runLoopers();
        assertFalse(client.services.containsKey(AppVpn.class));
        assertNull(ask(AppVpn.PRIMARY_DNS_ADDRESS, query(Record.TYPE.A)));
    }

    @Test
    public void notificationOpensTheAppAndItsActionDeactivates() throws Exception {
        activate("localhost:" + server.port() + "/dns-query", "localhost:" + server.port() + "/dns-query");
        client.runLoopers();
        Notification notification = shadowOf(client.services.get(AppVpn.class).get()).getLastForegroundNotification();

        notification.contentIntent.send();
        client.runLoopers();
        assertEquals(MainActivity.class, client.opened.get(0).getClass());

        PendingIntent deactivate = notification.actions[0].actionIntent;
        deactivate.send();
        client.runLoopers();
        assertFalse(client.services.containsKey(AppVpn.class));
    }
}
