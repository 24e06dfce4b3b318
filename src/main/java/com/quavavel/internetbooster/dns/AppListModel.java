package com.quavavel.internetbooster.dns;

/**
 * One app of the app lists, as the page reads it: query holds the package name, resolvedAddress
 * the version name, retries the version code, serverHost the Base64 icon and active the system
 * flag. Fields start null, with retries 0 and active false.
 */
public class AppListModel {

    private String name;
    private String serverHost;
    private String query;
    private String resolvedAddress;
    private int retries = 0;
    private boolean active = false;
    private Boolean enabled = false;

    public AppListModel() {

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
