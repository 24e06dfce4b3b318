/*
 * Sends one DNS query as an HTTPS GET that expects a JSON answer. A JsonResponseCallback sets the
 * task's response when the call ends.
 */
package com.quavavel.internetbooster.dns;

import org.pcap4j.packet.IpPacket;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.minidns.dnsmessage.DnsMessage;

class DojTask extends DnsRequestHandler.PendingRequest {

    final DnsMessage request;
    final String host;
    final DojResolver resolver;

    DojTask(final DojResolver requestHandler, final IpPacket packet,
            final DnsMessage clientQuery, final String nameServer) {
        super(packet);
        this.resolver = requestHandler;
        this.request = clientQuery;
        this.host = nameServer;
    }

    @Override
    public void execute() {

        final byte[] clientQueryBytes = this.request.toArray();

        // Only the first question is sent, as name and type parameters, e.g. name=example.com and
        // type=A; the type is the enum constant's name.
        final Request dojRequest=new Request.Builder()
                .url(HttpUrl.get("https://"+host).newBuilder().addQueryParameter("name",
                        this.request.getQuestion().name.toString())
                        .addQueryParameter("type",request.getQuestion().type.name()).build())
                .get().build();

        resolver.httpClient.newCall(dojRequest).enqueue(new JsonResponseCallback( this, clientQueryBytes));
    }
}
