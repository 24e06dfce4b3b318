// Stand-in for the public DNS-over-HTTPS servers, which this machine can't reach: an HTTPS server on
// localhost (certificate localhost.p12 beside this file, password "changeit") that answers the wire
// format (GET ?dns=) and the JSON form (GET ?name=&type=) from a JSON file of records given to it:
// {"example.com.": {"A": ["192.0.2.1"], "TXT": ["hello"]}}. Types: A, AAAA, CNAME, NS, TXT, MX ("10 mail.example.com.").
package doh;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;
import org.minidns.dnsname.DnsName;
import org.minidns.record.A;
import org.minidns.record.AAAA;
import org.minidns.record.CNAME;
import org.minidns.record.Data;
import org.minidns.record.MX;
import org.minidns.record.NS;
import org.minidns.record.Record;
import org.minidns.record.TXT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DohServer {

    /**
     * Every answer carries this fixed TTL, whereas public resolvers return the remaining TTL of
     * the cached record.
     */
    private static final long TTL = 300;
    private final HttpsServer server;
    private final JsonObject records;

    /** Serves the records file on a free port of 127.0.0.1 (port() tells which) with the key in keyStoreFile. */
    public DohServer(File recordsFile, File keyStoreFile) throws Exception {
        try (FileReader reader = new FileReader(recordsFile)) {
            records = JsonParser.parseReader(reader).getAsJsonObject();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        byte[] body;
        String contentType;
        try {
            // Only the query string is read, so a POST carrying the DNS message in its body, which
            // RFC 8484 servers accept, gets a 400 here.
            if (query.containsKey("dns")) {
                DnsMessage request = new DnsMessage(Base64.getUrlDecoder().decode(query.get("dns")));
                Question question = request.getQuestion();
                DnsMessage.Builder answer = request.asBuilder().setQrFlag(true).setRecursionAvailable(true);
                for (Record<? extends Data> record : find(question.name.toString(), question.type)) {
                    answer.addAnswer(record);
                }
                // A name missing from the file still gives an empty NOERROR reply rather than
                // NXDOMAIN.
                body = answer.build().toArray();
                contentType = "application/dns-message";
            } else if (query.containsKey("name")) {
                String name = query.get("name");
                Record.TYPE type = Record.TYPE.valueOf(query.getOrDefault("type", "A"));
                JsonObject json = new JsonObject();
                // Status stays 0 even when the name is absent from the file, where public
                // resolvers report NXDOMAIN (3).
                json.addProperty("Status", 0);
                for (String flag : new String[]{"TC", "AD", "CD"}) {
                    json.addProperty(flag, false);
                }
                json.addProperty("RD", true);
                json.addProperty("RA", true);
                JsonArray answers = new JsonArray();
                for (Record<? extends Data> record : find(name, type)) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("name", record.name.toString());
                    answer.addProperty("type", record.type.getValue());
                    answer.addProperty("TTL", record.ttl);
                    answer.addProperty("data", record.type == Record.TYPE.TXT
                            ? ((TXT) record.payloadData).getText() : record.payloadData.toString());
                    answers.add(answer);
                }
                // No Question array is added, unlike the JSON replies of public resolvers.
                json.add("Answer", answers);
                body = json.toString().getBytes(StandardCharsets.UTF_8);
                contentType = "application/dns-json";
            } else {
                throw new IllegalArgumentException("neither dns nor name given");
            }
        } catch (Exception e) {
            body = e.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private List<Record<? extends Data>> find(String name, Record.TYPE type) {
        String key = name.endsWith(".") ? name : name + ".";
        List<Record<? extends Data>> found = new ArrayList<>();
        JsonElement byType = records.has(key) ? records.getAsJsonObject(key).get(type.name()) : null;
        if (byType == null) {
            return found;
        }
        for (JsonElement value : byType.getAsJsonArray()) {
            String data = value.getAsString();
            Data payload;
            switch (type) {
                case A: payload = new A(data); break;
                case AAAA: payload = new AAAA(data); break;
                case CNAME: payload = new CNAME(data); break;
                case NS: payload = new NS(DnsName.from(data)); break;
                case MX: {
                    String[] fields = data.split(" ");
                    payload = new MX(Integer.parseInt(fields[0]), fields[1]);
                    break;
                }
                case TXT:
                    byte[] text = data.getBytes(StandardCharsets.UTF_8);
                    byte[] blob = new byte[text.length + 1];
                    blob[0] = (byte) text.length;
                    System.arraycopy(text, 0, blob, 1, text.length);
                    payload = new TXT(blob);
                    break;
                default: continue;
            }
            found.add(new Record<>(DnsName.from(key), type, Record.CLASS.IN, TTL, payload, false));
        }
        return found;
    }
}
