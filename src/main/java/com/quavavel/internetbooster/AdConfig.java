package com.quavavel.internetbooster;

/**
 * Configuration flags such as debug mode
 */
public final class AdConfig {
    /**
     * Read by MainActivity. When true, WebView remote debugging is enabled.
     */
    public static final Boolean debug = false;
}
