/*
 * Keeps a static cache from host to addresses for the HTTPS endpoints and picks servers from
 * DnsServerList by serial. refreshCache empties the cache. In HTTPS modes it then fills the cache
 * for the primary and secondary servers, whose ids are fixed at "0" and "1", and findServer maps
 * those ids to list entries.
 */
package com.quavavel.internetbooster.dns;

import android.net.Uri;

import com.quavavel.internetbooster.R;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DnsResolver {

    public static HashMap<String, List<InetAddress>> cache = new HashMap<>();

    public static void refreshCache() {

        cache = new HashMap<>();

        // pre-resolve the hosts of the primary and secondary servers
        if(DnsSettings.getMode() >= DnsSettings.MODE_HTTPS_WIRE) {
            resolveHost(DnsResolver.findServer(getPrimaryId()).getAddress());
            resolveHost(DnsResolver.findServer(getSecondaryId()).getAddress());
        }
    }

    private static void resolveHost(String address) {
        // Only the host part becomes the key, e.g. "dns.google/dns-query" gives "dns.google". If
        // the lookup fails, the trace is printed and no entry is added.
        String endpoint = Uri.parse("https://" + address).getHost();
        try{
            List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(endpoint));
            cache.put(endpoint, addresses);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private static int normalizeIndex(int index) {
        if(index < 2) {
            return index;
        } else {
            return 0;
        }
    }

    public static void clearCache() {
        cache = new HashMap<>();
    }

    public static DnsServer createServer(String address) {
        return new DnsProvider(address, R.string.custom_server_description);
    }

    public static String getPrimaryId() {
        return String.valueOf(normalizeIndex( 0));
    }

    public static String getSecondaryId() {
        return String.valueOf(normalizeIndex(1));
    }

    public static DnsServer findServer(String serial) {
        for(DnsProvider server: DnsServerList.servers) {
            if(server.getSerial().equals(serial)) {
                return server;
            }
        }
        // A serial that matches no entry falls back to the first list entry.
        return DnsServerList.servers.get(0);
    }

}
