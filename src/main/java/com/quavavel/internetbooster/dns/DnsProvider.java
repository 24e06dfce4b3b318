/*
 * DNS server entry whose description is a string resource read through the app instance. Its
 * serial is a process-wide counter value taken at construction, counting up from 0 in creation
 * order, and DnsResolver.findServer uses it to pick servers.
 */
package com.quavavel.internetbooster.dns;

import com.quavavel.internetbooster.OptimizationsApp;

public class DnsProvider extends DnsServer {

    private static int nextId = 0;
    private String serial;
    private int descriptionId;

    public DnsProvider(String address, int descriptionId) {
        this(address, descriptionId, 53);
    }

    public DnsProvider(String address, int descriptionId, int port) {
        super(address, port);
        this.serial = String.valueOf(nextId++);
        this.descriptionId = descriptionId;
    }

    @Override
    public String getDescription() {
        return OptimizationsApp.instance.getString(descriptionId);
    }

    public String getSerial() {
        return serial;
    }
}
