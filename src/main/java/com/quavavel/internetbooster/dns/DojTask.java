package com.quavavel.internetbooster.dns;

import h.b.c.z2;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.minidns.dnsmessage.DnsMessage;

class DojTask extends DnsRequestHandler.PendingRequest {

    final DnsMessage request;
    final String host;
    final DojResolver resolver;

    DojTask(final DojResolver requestHandler, final z2 packet,
            final DnsMessage clientQuery, final String nameServer) {
        super(packet);
        this.resolver = requestHandler;
        this.request = clientQuery;
        this.host = nameServer;
    }

    @Override
    public void execute() {

        final byte[] clientQueryBytes = this.request.f();

        // Only the first question's name and type are sent; no id travels, and the reply is
        // rebuilt from the original query.
        final Request dojRequest=new Request.Builder()
                .url(HttpUrl.l("https://"+host).j().a("name",
                        this.request.d().a.toString())
                        .a("type",request.d().b.name()).b())
                .c().b();

        resolver.jsonContentType.newCall(dojRequest).enqueue(new JsonResponseCallback( this, clientQueryBytes));
    }
}
