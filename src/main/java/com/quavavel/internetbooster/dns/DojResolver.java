/*
 * Request handler for DNS over HTTPS with JSON answers. Each query becomes a DojTask run on
 * BackgroundRunner, and all tasks share one OkHttp client built for the dns-json media type.
 */
package com.quavavel.internetbooster.dns;

import android.os.ParcelFileDescriptor;

import com.quavavel.internetbooster.AppVpn;

import org.pcap4j.packet.IpPacket;

import okhttp3.OkHttpClient;

import org.minidns.dnsmessage.DnsMessage;

public class DojResolver extends DnsRequestHandler {

    OkHttpClient httpClient=buildHttpClient("application/dns-json");
    public DojResolver(ParcelFileDescriptor descriptor, AppVpn service) {
        super(descriptor, service);
    }

    @Override
    protected void handleRequest(final IpPacket packet, final DnsMessage clientQuery, String dnsServer) {
        BackgroundRunner.submit(new DojTask(this,packet, clientQuery, dnsServer));
    }
}
