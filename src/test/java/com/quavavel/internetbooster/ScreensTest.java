package com.quavavel.internetbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.widget.VideoView;

import com.google.firebase.messaging.RemoteMessage;
import com.quavavel.internetbooster.services.MessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

/** Jobs 17 to 19: push messages, the support screen and the video screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static RemoteMessage message(String title, String body) {
        Bundle data = new Bundle();
        data.putString("google.message_id", "1");
        if (title != null) {
            data.putString("gcm.n.e", "1");
            data.putString("gcm.n.title", title);
            data.putString("gcm.n.body", body);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheApp() {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(message("Hello", "Faster now"));
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Faster now", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushMessageWithoutNotificationShowsNothing() {
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(message(null, null));
        assertEquals(0, notifications().size());
    }

    private SupportActivity openSupport(String options) throws Exception {
        BridgeClient client = new BridgeClient(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(client.call("openSupport", new JSONObject(options), 5000).getBoolean("success"));
        return (SupportActivity) client.opened.get(0);
    }

    @Test
    public void supportShowsTheFaqPage() throws Exception {
        SupportActivity support = openSupport("{\"action\": \"faq\"}");
        assertEquals("https://support.example/faq?package=com.quavavel.internetbooster",
                shadowOf(support.webView).getLastLoadedUrl());
    }

    @Test
    public void supportBuildsTheContactTicketWithItsHeader() throws Exception {
        SupportActivity support = openSupport("{\"action\": \"contact\", \"email\": \"a@b.example\", \"firstName\": \"Ann\","
                + " \"lastName\": \"Lee\", \"firebaseToken\": \"tok\"}");
        String url = shadowOf(support.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://support.example/ticket/id/a@b.example/package/com.quavavel.internetbooster?model="));
        assertTrue(url, url.contains("&appName=Internet%20Booster&firstName=Ann&lastName=Lee&lang="));
        assertTrue(url, url.endsWith("&firebaseToken=tok"));
        assertEquals("YOUR_TICKET_SYSTEM_KEY", shadowOf(support.webView).getLastAdditionalHttpHeaders().get("ticket-system-key"));

        WebResourceRequest next = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://support.example/ticket/2"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        assertTrue(shadowOf(support.webView).getWebViewClient().shouldOverrideUrlLoading(support.webView, next));
        assertEquals("https://support.example/ticket/2", shadowOf(support.webView).getLastLoadedUrl());
        assertEquals("YOUR_TICKET_SYSTEM_KEY", shadowOf(support.webView).getLastAdditionalHttpHeaders().get("ticket-system-key"));
    }

    @Test
    public void screensWithoutExtrasClose() throws Exception {
        assertTrue(Robolectric.buildActivity(SupportActivity.class, new Intent("faq")).setup().get().isFinishing());
        BridgeClient client = new BridgeClient(Robolectric.buildActivity(MainActivity.class).setup().get());
        client.call("playVideo", new JSONObject(), 5000);
        assertTrue(client.opened.get(0).isFinishing());
    }

    @Test
    public void videoPlaysTheUrlAndBackCloses() throws Exception {
        BridgeClient client = new BridgeClient(Robolectric.buildActivity(MainActivity.class).setup().get());
        client.call("playVideo", new JSONObject().put("videoUrl", "https://video.example/a.mp4"), 5000);
        VideoActivity video = (VideoActivity) client.opened.get(0);
        VideoView view = video.findViewById(R.id.videoView);
        assertEquals("https://video.example/a.mp4", shadowOf(view).getVideoURIString());
        video.findViewById(R.id.btn_back).performClick();
        assertTrue(video.isFinishing());
    }
}
