package com.quavavel.internetbooster.dns;

/**
 * A server with a serial taken from a shared counter, in construction order.
 */
public class DnsProvider extends DnsServer {

    private static int nextId = 0;
    private String serial;
    private int priority;

    public DnsProvider(String address, int descriptionId) {
        this(address, descriptionId, 53);
    }

    public DnsProvider(String address, int descriptionId, int port) {
        super(address, port);
        // Serials count across every DnsProvider built, including those from createServer.
        this.serial = String.valueOf(nextId++);;
        this.priority = descriptionId;
    }

    @Override
    public String getDescription() {
        // Each call returns the current time in milliseconds, so repeated calls differ.
        return String.valueOf(System.currentTimeMillis());
    }

    public String getSerial() {
        return serial;
    }
}
