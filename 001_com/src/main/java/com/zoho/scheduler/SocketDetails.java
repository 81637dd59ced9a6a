/*
 * Pairs a socket address with a server version string as a mutable value holder, set through the
 * constructor or the setters.
 */
package com.zoho.scheduler;

import java.net.InetSocketAddress;

class SocketDetails {
    
    InetSocketAddress sockAddress;
    String serverVersion;

    public InetSocketAddress getSockAddress() {
        return sockAddress;
    }

    public void setSockAddress(InetSocketAddress sockAddress) {
        this.sockAddress = sockAddress;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public SocketDetails(InetSocketAddress sockAddr, String version) {
        this.sockAddress = sockAddr;
        this.serverVersion = version;
    }

}
