/*
 * Plain DNS server value with an address, a port and an optional label. Subclasses supply the
 * description, and toString returns it too. clone makes a field-by-field copy and, if that throws,
 * returns an empty server on port 0.
 */
package com.quavavel.internetbooster.dns;

public class DnsServer implements Cloneable {

    protected String address;
    protected String label;
    protected int port;

    public DnsServer(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public String getAddress() {
        return this.address;
    }

    public String getLabel() {
        return this.label;
    }

    public String getDescription() {
        return "";
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (Exception ex) {
            return new DnsServer("", 0);
        }
    }
    
    public int getPort() {
        return this.port;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String toString() {
        return this.getDescription();
    }
}
