package com.quavavel.internetbooster;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.ads.MobileAds;

/**
 * The main class extending from Capacitor bridge activity.
 * Registers the native plugin, initializes mobile ads and enables
 * WebView debugging when the debug flag is set.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The plugin is registered and ads are initialized on every creation of this activity.
        registerPlugin(IBNativePlugin.class);
        MobileAds.initialize(this);

        // WebView remote debugging stays off while AdConfig.debug is false.
        if(AdConfig.debug) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
