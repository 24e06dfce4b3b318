/*
 * Sends one intercepted DNS query as an HTTPS GET. A WireResponseCallback takes the reply and
 * fills this task's response fields asynchronously.
 */
package com.quavavel.internetbooster.dns;

import android.util.Base64;

import org.pcap4j.packet.IpPacket;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.minidns.dnsmessage.DnsMessage;

class DohTask extends DnsRequestHandler.PendingRequest {

    final DnsMessage request;
    final String host;
    final DohResolver resolver;

    DohTask(final DohResolver requestHandler, final IpPacket datagram,
            final DnsMessage clientQuery, final String nameServer) {
        super(datagram);
        this.resolver = requestHandler;
        this.request = clientQuery;
        this.host = nameServer;
    }

    @Override
    public void execute() {

        // Kept because the query goes out with id 0; the callback writes it back into the
        // response, e.g. id 4660 in, 0 sent, 4660 returned.
        final int queryId = this.request.id;
        // The unchanged query, which the callback returns as the response when the request fails.
        final byte[] clientQueryBytes = this.request.toArray();

        // the query is sent with id 0 as an URL-safe, unpadded base64 "dns" parameter
        final Request dohRequest=new Request.Builder()
                .url(HttpUrl.get("https://"+host).newBuilder().addQueryParameter("dns",
                        Base64.encodeToString(this.request.asBuilder().setId(0)
                                .build().toArray(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))
                        .build()).get().build();

        resolver.httpClient.newCall(dohRequest).enqueue(new WireResponseCallback(this,
                clientQueryBytes, queryId));
    }
}
