/*
 * Shared constants for Redis setup: the default plain and TLS ports, a 0 port named for disabled
 * TLS, string keys for port and proxy settings and for the TLS and auth switches, and a version
 * string.
 */
package com.zoho.sas.cache.redis;

public class RedisConstants {
    /**
     * 6379 is the standard Redis port; 6380 is the TLS default here.
     */
    public static final int DEFAULT_NON_TLS_PORT = 6379;
    public static final int DEFAULT_TLS_PORT = 6380;
    public static final int DISABLED_TLS_PORT = 0;

    public static final String PORT = "port";
    public static final String TLS_PORT = "tls-port";
    public static final String PROXY_PORT = "proxy-port";
    public static final String PROXY_TLS_PORT = "proxy-tls-port";
    public static final String PROXY_PORT_REDIRECTION = "proxy-port-redirection";
    public static final String PROXY_TLS_PORT_REDIRECTION = "proxy-tls-port-redirection";

    public static final String ENABLE_TLS = "enable-tls";
    public static final String ENABLE_AUTH = "enable-auth";

    public static final String REDIS_ALL_VERSION = "1";

    //Prevent instantiation
    private RedisConstants() { }
}
