/*
 * Request handler for DNS over HTTPS in wire format. Each query is wrapped in a DohTask and handed
 * to BackgroundRunner, and all tasks share one OkHttp client built for the dns-message media type.
 */
package com.quavavel.internetbooster.dns;

import android.os.ParcelFileDescriptor;

import com.quavavel.internetbooster.AppVpn;

import org.pcap4j.packet.IpPacket;

import okhttp3.OkHttpClient;

import org.minidns.dnsmessage.DnsMessage;

public class DohResolver extends DnsRequestHandler {

    OkHttpClient httpClient=buildHttpClient("application/dns-message");

    public DohResolver(ParcelFileDescriptor descriptor, AppVpn service) {
        super(descriptor, service);
    }

    @Override
    protected void handleRequest(final IpPacket datagram, final DnsMessage clientQuery, String dnsServer) {
        BackgroundRunner.submit(new DohTask(this,
                datagram, clientQuery, dnsServer));
    }
}
