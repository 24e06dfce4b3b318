package com.quavavel.internetbooster;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsTheBridgeWithThePluginAndThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getBridge().getPlugin("IBNativePlugin"));
        String url = Shadows.shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
        System.out.println("loaded " + url);
        assertTrue(url, url.startsWith("http://localhost"));
    }
}
