/*
 * Holds a proxy's user name, port, host and password as final fields set once by the constructor
 * and read back through getters; nothing is checked or derived, so a null host or password passes
 * through as given.
 */
package com.zoho.proxy;

/**
 * The proxy named by a tap's config (proxy_hostname, proxy_port, proxy_username, proxy_password).
 */
public class ZDPProxy {

    private final String userName;
    private final int port;
    private final String host;
    private final String password;

    public ZDPProxy(String userName, int port, String host, String password) {
        this.userName = userName;
        this.port = port;
        this.host = host;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return password;
    }
}
