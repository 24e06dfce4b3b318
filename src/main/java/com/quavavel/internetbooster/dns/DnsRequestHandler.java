/*
 * Runs the packet loop of the VPN interface on one thread. It polls the descriptor, splits what it
 * reads into IP packets, and passes UDP port-53 queries for either DNS address to the subclass's
 * handleRequest, together with that server's address. Subclasses turn queries into PendingRequests
 * and give them to BackgroundRunner.submit. Submit registers a request with the handler through a
 * ThreadLocal, so only requests submitted on the handler's own thread are tracked. The same loop
 * writes each finished request back into the interface as a reply packet, and stop ends it by
 * clearing a flag that the loop checks.
 */
package com.quavavel.internetbooster.dns;

import android.os.ParcelFileDescriptor;

import com.quavavel.internetbooster.AppVpn;
import com.quavavel.internetbooster.NetworkOptimizer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

import org.minidns.dnsmessage.DnsMessage;
import org.pcap4j.packet.IpPacket;
import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.UdpPacket;
import org.pcap4j.packet.UnknownPacket;

/**
 * Reads IP packets from the VPN interface and hands each UDP DNS query sent to one of the VPN's two
 * DNS addresses to handleRequest. Answers that the pending requests receive are written back as UDP
 * packets from that DNS address to the asking address and port.
 */
public abstract class DnsRequestHandler implements Runnable {

    /**
     * Set at the start of run, so track finds a handler only when it is called on that handler's
     * thread.
     */
    private static final ThreadLocal<DnsRequestHandler> current = new ThreadLocal<>();

    private final ParcelFileDescriptor descriptor;
    private final AppVpn service;
    /** Only touched on the handler's own thread. */
    private final List<PendingRequest> pending = new ArrayList<>();
    /**
     * Volatile because stop is called from the service while run reads the flag on the handler's
     * thread.
     */
    private volatile boolean running = true;

    public DnsRequestHandler(ParcelFileDescriptor descriptor, AppVpn service) {
        this.descriptor = descriptor;
        this.service = service;
    }

    protected abstract void handleRequest(IpPacket packet, DnsMessage clientQuery, String dnsServer);

    /**
     * The client asks for contentType and looks a server's host up in DnsResolver.cache before
     * asking the system resolver.
     */
    protected OkHttpClient buildHttpClient(String contentType) {
        // The interceptor sets Accept on every request, so a subclass's endpoint gets the content
        // type it expects.
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Accept", contentType).build()))
                .dns(hostname -> {
                    // A host found in the cache skips the system lookup; otherwise Dns.SYSTEM
                    // resolves it. The app is excluded from its own VPN, so that lookup does not
                    // come back through this loop.
                    List<InetAddress> cached = DnsResolver.cache.get(hostname);
                    return cached != null ? cached : Dns.SYSTEM.lookup(hostname);
                })
                .build();
    }

    /** Called on the handler's thread by BackgroundRunner.submit. */
    static void track(PendingRequest request) {
        // With no handler on the current thread, the request is not added to any pending list, and
        // its answer is never written.
        DnsRequestHandler handler = current.get();
        if (handler != null) {
            handler.pending.add(request);
        }
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        current.set(this);
        // 32767 bytes is enough for any packet whose length field fits in 15 bits.
        byte[] buffer = new byte[32767];
        FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor());
        try {
            while (running) {
                boolean busy = false;
                // Checking available before reading keeps read from blocking, so the loop can
                // still write answers and notice stop. It sleeps 5 ms only when there was nothing
                // to read or write.
                if (in.available() > 0) {
                    int length = in.read(buffer);
                    // A read of -1 means the interface reached end of stream, and the loop ends.
                    if (length < 0) {
                        break;
                    }
                    readPackets(buffer, length);
                    busy = true;
                }
                // The |= keeps busy true if either the read or the write did work.
                busy |= writeAnswers(out);
                if (!busy) {
                    Thread.sleep(5);
                }
            }
        } catch (IOException | InterruptedException e) {
            // An interrupt or an I/O error ends the loop; the error is only logged.
            NetworkOptimizer.logDebug("request handler stopped: " + e);
        }
    }

    /** A read gives one packet on a VPN interface, and may give several on a stream. */
    private void readPackets(byte[] buffer, int length) {
        // Twenty bytes is the smallest IPv4 header, so a shorter remainder can't hold another
        // packet.
        int offset = 0;
        while (length - offset >= 20) {
            int version = (buffer[offset] & 0xff) >> 4;
            // IPv4 keeps its total length in bytes 2 and 3; for example 0x00 0x3c gives 60. IPv6
            // keeps only the payload length in bytes 4 and 5, so its fixed 40-byte header is
            // added.
            int packetLength = version == 4
                    ? ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff)
                    : 40 + (((buffer[offset + 4] & 0xff) << 8) | (buffer[offset + 5] & 0xff));
            // A bad or truncated length stops parsing the rest of this read, since the next
            // packet's start can't be known.
            if (packetLength < 20 || offset + packetLength > length) {
                return;
            }
            // Only IPv4 packets are handled; IPv6 packets are skipped, but the offset still moves
            // past them.
            if (version == 4) {
                handlePacket(Arrays.copyOfRange(buffer, offset, offset + packetLength));
            }
            offset += packetLength;
        }
    }

    private void handlePacket(byte[] data) {
        try {
            IpV4Packet packet = IpV4Packet.newPacket(data, 0, data.length);
            UdpPacket udp = packet.get(UdpPacket.class);
            String destination = packet.getHeader().getDstAddr().getHostAddress();
            // The destination picks the server: the primary DNS address maps to primaryServer, the
            // secondary one to secondaryServer, and any other address to null.
            DnsServer server = AppVpn.PRIMARY_DNS_ADDRESS.equals(destination) ? AppVpn.primaryServer
                    : AppVpn.SECONDARY_DNS_ADDRESS.equals(destination) ? AppVpn.secondaryServer : null;
            // Non-UDP packets, unknown destinations, ports other than 53 and empty payloads are
            // ignored without an answer.
            if (udp == null || server == null || udp.getHeader().getDstPort().valueAsInt() != 53
                    || udp.getPayload() == null) {
                return;
            }
            DnsMessage query = new DnsMessage(udp.getPayload().getRawData());
            // qr is set on responses, so only questions that carry a query section go on to the
            // resolver.
            if (query.qr || query.getQuestion() == null) {
                return;
            }
            handleRequest(packet, query, server.getAddress());
        } catch (Exception e) {
            NetworkOptimizer.logDebug("dropped a packet: " + e);
        }
    }

    /**
     * Only finished requests are written and removed; unfinished ones wait for a later pass.
     */
    private boolean writeAnswers(FileOutputStream out) throws IOException {
        boolean wrote = false;
        for (Iterator<PendingRequest> iterator = pending.iterator(); iterator.hasNext(); ) {
            PendingRequest request = iterator.next();
            // done is volatile and set after responseBytes, so seeing it true here means the
            // response bytes are visible too.
            if (!request.done) {
                continue;
            }
            iterator.remove();
            IpV4Packet query = (IpV4Packet) request.packet;
            UdpPacket udp = query.get(UdpPacket.class);
            // The reply swaps the query's ports and addresses, so it appears to come from the DNS
            // address that was asked. Lengths and checksums are rebuilt because the payload size
            // changes.
            UdpPacket.Builder answer = new UdpPacket.Builder(udp)
                    .srcPort(udp.getHeader().getDstPort())
                    .dstPort(udp.getHeader().getSrcPort())
                    .srcAddr(query.getHeader().getDstAddr())
                    .dstAddr(query.getHeader().getSrcAddr())
                    .payloadBuilder(new UnknownPacket.Builder().rawData(request.responseBytes))
                    .correctChecksumAtBuild(true)
                    .correctLengthAtBuild(true);
            // The IP header is copied from the query with its addresses swapped, and it wraps the
            // UDP reply.
            out.write(new IpV4Packet.Builder(query)
                    .srcAddr(query.getHeader().getDstAddr())
                    .dstAddr(query.getHeader().getSrcAddr())
                    .payloadBuilder(answer)
                    .correctChecksumAtBuild(true)
                    .correctLengthAtBuild(true)
                    .build().getRawData());
            wrote = true;
        }
        return wrote;
    }

    /**
     * One query on its way to a server. The callbacks set responseBytes, then done.
     */
    public abstract static class PendingRequest {
        /**
         * The query packet as it came in; writeAnswers builds the reply's addresses and ports from
         * it.
         */
        final IpPacket packet;
        public byte[] responseBytes;
        /**
         * Written by the resolving thread and read by the handler's thread, hence volatile.
         */
        public volatile boolean done;

        protected PendingRequest(IpPacket packet) {
            this.packet = packet;
        }

        public abstract void execute();
    }
}
