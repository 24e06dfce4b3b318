package com.quavavel.internetbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import okhttp3.Request;
import okio.Buffer;

/** Jobs 12 to 16: backend requests and uploads, subscriptions, Google sign-in and live events. */
@RunWith(RobolectricTestRunner.class)
public class BackendAndAccountsTest {

    private BridgeClient client;

    @Before
    public void startApp() {
        client = new BridgeClient(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void clearDatabase() {
        System.clearProperty("firebase.database.file");
    }

    private JSONObject call(String method, String options) throws Exception {
        return client.call(method, new JSONObject(options), 10000);
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void backendRequestIsSentOnThePinnedClientAndItsErrorComesBack() throws Exception {
        String message = error(call("request", "{\"path\": \"/status\", \"headers\": {}}"));
        assertTrue(message, message.contains("api.backend.example"));
    }

    @Test
    public void requestTakesPathMethodBodyAndHeaders() throws Exception {
        JSObject options = new JSObject("{\"path\": \"/v1/items\", \"method\": \"POST\", \"body\": \"{}\", \"headers\": {\"x-id\": \"7\"}}");
        Request post = NetworkClient.request(new PluginCall(null, "IBNativePlugin", "1", "request", options));
        assertEquals("https://api.backend.example/v1/items", post.url().toString());
        assertEquals("POST", post.method());
        assertEquals("7", post.header("x-id"));
        assertEquals("application/json; charset=utf-8", post.body().contentType().toString());

        options.put("method", "DELETE");
        Request delete = NetworkClient.request(new PluginCall(null, "IBNativePlugin", "1", "request", options));
        assertEquals("DELETE", delete.method());
        assertNull(delete.body());
        options.put("method", "POST");
        options.remove("body");
        assertEquals("POST", NetworkClient.request(new PluginCall(null, "IBNativePlugin", "1", "request", options)).method());
    }

    @Test
    public void uploadSendsTheFileAsMultipart() throws Exception {
        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), "file content".getBytes());
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        String message = error(call("uploadFile", "{\"uri\": \"" + Uri.fromFile(file) + "\", \"uuid\": \"u1\", \"token\": \"t\"}"));
        assertTrue(message, message.contains("api.backend.example"));

        Request upload = NetworkClient.fileUploadRequest(RuntimeEnvironment.getApplication(), Uri.fromFile(file), "u1", "text/plain", "t");
        Buffer body = new Buffer();
        upload.body().writeTo(body);
        String sent = body.readUtf8();
        assertEquals("Bearer t", upload.header("authorization"));
        assertTrue(sent, sent.contains("name=\"uuid\"") && sent.contains("u1"));
        assertTrue(sent, sent.contains("Content-Type: text/plain") && sent.contains("file content"));
    }

    @Test
    public void signInAnswersWithTheFailureWithoutGooglePlay() throws Exception {
        assertFalse(error(call("signIn", "{}")).isEmpty());
        assertFalse(call("getLastAccount", "{}").getJSONObject("data").has("account"));
        assertTrue(call("signOut", "{}").getBoolean("success"));
    }

    private List<JSONObject> events(String listener, int count) throws Exception {
        List<JSONObject> events = client.take(listener);
        for (int i = 0; i < 50 && events.size() < count; i++) {
            Thread.sleep(50);
            events.addAll(client.take(listener));
        }
        return events;
    }

    @Test
    public void liveEventsFollowTheDatabaseUntilDetached() throws Exception {
        File database = File.createTempFile("database", ".json");
        Files.write(database.toPath(), "{\"app_events\": {\"promo\": {\"percent\": 20}}}".getBytes());
        System.setProperty("firebase.database.file", database.getPath());
        String listener = client.listen("appEvent");

        call("subscribeEvent", "{\"name\": \"promo\"}");
        assertEquals(20, events(listener, 1).get(0).getJSONObject("data").getJSONObject("data").getInt("percent"));

        Files.write(database.toPath(), "{\"app_events\": {\"promo\": {\"percent\": 30}}}".getBytes());
        assertEquals(30, events(listener, 1).get(0).getJSONObject("data").getJSONObject("data").getInt("percent"));

        call("unsubscribeEvent", "{\"name\": \"promo\"}");
        Files.write(database.toPath(), "{\"app_events\": {\"promo\": {\"percent\": 40}}}".getBytes());
        Thread.sleep(300);
        assertTrue(events(listener, 0).isEmpty());
    }

    @Test
    public void unreadableDatabaseReachesThePageAsAnError() throws Exception {
        System.setProperty("firebase.database.file", "/nonexistent/database.json");
        String listener = client.listen("appEventError");
        call("subscribeEvent", "{\"name\": \"promo\"}");
        assertEquals("promo", events(listener, 1).get(0).getJSONObject("data").getString("name"));
        call("unsubscribeEvent", "{\"name\": \"promo\"}");
    }

    @Test
    public void subscriptionsLoadTheStoresProductsAndNoPurchaseGoesThrough() throws Exception {
        PlayBilling.products.clear();
        assertEquals(0, call("loadSkus", "{\"skus\": [\"premium\"]}").getJSONObject("data").getJSONArray("skus").length());

        client = new BridgeClient(Robolectric.buildActivity(MainActivity.class).setup().get());
        PlayBilling.products.add("{\"productId\": \"premium\", \"type\": \"subs\", \"price\": \"1.00\"}");
        JSONObject sku = new JSONObject(call("loadSkus", "{\"skus\": [\"premium\"]}").getJSONObject("data").getJSONArray("skus").getString(0));
        assertEquals("premium", sku.getString("productId"));
        JSONObject purchase = call("purchase", "{\"sku\": \"premium\", \"accountName\": \"a\"}").getJSONObject("data");
        assertEquals(3, purchase.getInt("responseCode"));
        assertEquals(0, purchase.getJSONArray("purchases").length());
        PlayBilling.products.clear();
    }
}
