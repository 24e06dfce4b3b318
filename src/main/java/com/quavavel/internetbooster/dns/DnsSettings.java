package com.quavavel.internetbooster.dns;

import com.quavavel.internetbooster.AppVpn;

/**
 * The resolver mode of the active servers. Modes 3 and up are DNS over HTTPS.
 */
public class DnsSettings {

    public static final int MODE_HTTPS_WIRE = 3;
    public static final int MODE_HTTPS_JSON = 4;

    /**
     * The JSON mode for a JSON endpoint (an address ending in "/resolve", such as dns.google/resolve),
     * the wire-format mode for any other address.
     */
    public static int getMode() {
        DnsServer server = AppVpn.primaryServer;
        if (server != null && server.getAddress().endsWith("/resolve")) {
            return MODE_HTTPS_JSON;
        }
        return MODE_HTTPS_WIRE;
    }
}
