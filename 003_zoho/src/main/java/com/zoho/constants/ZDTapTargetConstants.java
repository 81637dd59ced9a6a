/*
 * Property keys for a target's storage class and base path, proxy settings, query, connection type
 * and row batching. The proxy user and password appear under two different spellings, so each
 * spelling is a distinct key.
 */
package com.zoho.constants;

public class ZDTapTargetConstants {
    public static final String STORAGE_CLASS_NAME="storage.classname";
    public static final String STORAGE_BASE_PATH="storage.base.path";
    public static final String CLASS_NAME="classname";
    public static final String FILE="file";
    /**
     * The colon is the separator for join conditions, kept separate from the slash used for file
     * paths.
     */
    public static final String JOIN_CONDITION_SEPARATOR=":";
    public static final String FILE_SEPARATOR = "/";
    public static final String HOSTNAME="proxy_hostname";
    public static final String PORT="proxy_port";
    public static final String USER_NAME="proxy_username";
    public static final String USE_PROXY="useProxy";
    public static final String PROXYUSER="proxyUser";
    public static final String PROXYPASSWORD="proxyPassword";
    public static final String PASSWORD="proxy_password";
    public static final String QUERY="query";
    public static final String DBCONNECTIONTYPE="dbconnectiontype";
    public static final String ROW_BATCH ="rowbatch";

}
