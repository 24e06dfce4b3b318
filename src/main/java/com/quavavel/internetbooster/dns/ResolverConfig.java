package com.quavavel.internetbooster.dns;

/**
 * Holder for one resolver's settings; fields start null, with retries 0 and active false.
 */
public class ResolverConfig {

    private String name;
    private String serverHost;
    private String query;
    private String resolvedAddress;
    private int retries = 0;
    private boolean active = false;
    private Boolean enabled = false;

    public ResolverConfig() {

    }

    public String getName() {
        return this.name;
    }

    public String getServerHost() {
        return this.serverHost;
    }

    public String getQuery() {
        return this.query;
    }

    public String getResolvedAddress() {
        return this.resolvedAddress;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setResolvedAddress(String resolvedAddress) {
        this.resolvedAddress = resolvedAddress;
    }
}
