/*
 * Defines an error-code value object holding a code, name, message key, HTTP status and
 * localization flag. Every new instance registers itself into three static maps, keyed by code, by
 * name and by message key. The constructor calls addToGlobal once per map; that method picks the
 * key according to which map it was given and logs through EUMLog when the key was already taken.
 * Equality rests on the name, while the hash is the numeric code.
 */
package com.zoho.agent.exception.errorcode;

import com.calvodex.eum.util.EUMLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Error code for ZRAgent errors. Each instance registers itself globally and
 * logs a warning when an error with the same code already exists.
 */


public class ZRAgentErrorCode {

    /**
     * Concurrent maps sized for 2000 entries each, so codes created from several threads can
     * register without outside locking. Each map keeps the most recently created instance for a
     * given key.
     */
    private static final ConcurrentHashMap<Integer, ZRAgentErrorCode> ERRORCODES = new ConcurrentHashMap<>(2000);
    private static final ConcurrentHashMap<String, ZRAgentErrorCode> ERRORNAMES = new ConcurrentHashMap<>(2000);
    private static final ConcurrentHashMap<String, ZRAgentErrorCode> ERRORMSGKEYS = new ConcurrentHashMap<>(2000);
    public static final String MODULE = "ZRAgentErrorCode";

    public final int httpStatusCode; // No I18N
    public final int errorCode;
    public final String errorName; //No I18N
    public final String errorMsgKey; //No I18N
    /**
     * Set only through the five-argument constructor. The four-argument constructor passes false.
     */
    public final boolean localizeValues;

    public ZRAgentErrorCode(int errorCodeArg, String errorNameArg, String errorMsgKeyArg, int httpStatusCodeArg){
        this(errorCodeArg,errorNameArg,errorMsgKeyArg,httpStatusCodeArg,false);
    }

    public ZRAgentErrorCode(int errorCodeArg, String errorNameArg, String errorMsgKeyArg, int httpStatusCodeArg, boolean localizeValuesArg) {
        this.errorCode = errorCodeArg;
        this.errorName = errorNameArg;
        this.errorMsgKey = errorMsgKeyArg;
        this.httpStatusCode = httpStatusCodeArg;
        this.localizeValues = localizeValuesArg;
        // A duplicate does not stop construction: the new instance replaces the old one in that
        // map, and only a log line records it.
        addToGlobal(ERRORCODES, this, "error code"); // No I18N
        addToGlobal(ERRORNAMES, this, "error code"); // No I18N
        addToGlobal(ERRORMSGKEYS, this, "msg key"); // No I18N
    }


    @Override
    public String toString() {
        return "{" + this.errorCode + "," + this.errorName + "," + this.errorMsgKey + "," + this.httpStatusCode + "}";
        // No I18N
    }


    /**
     * Two codes are equal when their names match, regardless of numeric code, message key or
     * status.
     */
    public boolean equals(Object errCode) {
        if (errCode == this) {
            return true;
        }
        if (!(errCode instanceof ZRAgentErrorCode)) {
            return false;
        }
        ZRAgentErrorCode other = (ZRAgentErrorCode) errCode;
        return other.errorName.equals(this.errorName);
    }

    /**
     * Uses the numeric code directly, so 7214 hashes to 7214.
     */
    public int hashCode() {
        return this.errorCode;
    }

    /**
     * The key is chosen by comparing identity against the static maps: ERRORNAMES gets the name,
     * ERRORMSGKEYS gets the message key, and any other map gets the boxed numeric code. A null
     * name or message key makes ConcurrentHashMap.put throw NullPointerException, so both must be
     * non-null. put returns the key's previous holder, and a non-null result triggers the warning.
     */
    private static void addToGlobal(Map globalMap, ZRAgentErrorCode errCode, String propName) {
        Object key = globalMap == ERRORNAMES ? errCode.errorName
                : globalMap == ERRORMSGKEYS ? errCode.errorMsgKey : (Object) Integer.valueOf(errCode.errorCode);
        ZRAgentErrorCode old = (ZRAgentErrorCode) globalMap.put(key, errCode);
        if (old != null) {
            EUMLog.log(MODULE,"#######WRONG: An error with the same " + propName + " already exists. New: " + errCode + " and old : " + old); // No I18N
        }
    }

}
