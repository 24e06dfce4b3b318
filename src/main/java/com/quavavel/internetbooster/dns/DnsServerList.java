/*
 * Fixed list of built-in providers, all on the default port 53 and all described by the app name
 * string. findServer falls back to the first entry, so the order matters.
 */
package com.quavavel.internetbooster.dns;

import com.quavavel.internetbooster.R;

import java.util.ArrayList;
import java.util.List;

public class DnsServerList {

    public static final List<DnsProvider> servers = new ArrayList<DnsProvider>() {{

        add(new DnsProvider("cloudflare-dns.com/dns-query",R.string.app_name));
        add(new DnsProvider("dns.google/dns-query",R.string.app_name));
        add(new DnsProvider("101.101.101.101",R.string.app_name));
        add(new DnsProvider("101.102.103.104",R.string.app_name));
        add(new DnsProvider("rubyfish.cn/dns-query",R.string.app_name));
        add(new DnsProvider("dns.google/resolve",R.string.app_name));
    }};
}
