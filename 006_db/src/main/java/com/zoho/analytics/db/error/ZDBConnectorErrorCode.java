package com.zoho.analytics.db.error;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every instance registers itself in the static maps when it is constructed. Create each code
 * once, normally as a constant.
 */
public class ZDBConnectorErrorCode {

	private static final ConcurrentHashMap<Integer, ZDBConnectorErrorCode> ERRORCODES = new ConcurrentHashMap<Integer, ZDBConnectorErrorCode>(2000);
	private static final ConcurrentHashMap<String, ZDBConnectorErrorCode> ERRORNAMES = new ConcurrentHashMap<String, ZDBConnectorErrorCode>(2000);
	private static final ConcurrentHashMap<String, ZDBConnectorErrorCode> ERRORMSGKEYS = new ConcurrentHashMap<String, ZDBConnectorErrorCode>(2000);

	public final int errorCode;
	public final String errorName;
	public final int httpStatusCode;
	public final boolean localizeValues;

	private static final Logger LOGGER = Logger.getLogger(ZDBConnectorErrorCode.class.getName());

	/**
	 * @param errorCodeArg - Unique code for error
	 * @param errorNameArg - Unique name for the error
	 * @param httpStatusCodeArg - Http response or status code to be sent for this error
	 */
	public ZDBConnectorErrorCode(int errorCodeArg, String errorNameArg, int httpStatusCodeArg) {
		// localizeValues defaults to false.
		this(errorCodeArg, errorNameArg, httpStatusCodeArg, false);
	}

	/**
	 * @param errorCodeArg - Unique code for error
	 * @param errorNameArg - Unique name for the error
	 * @param httpStatusCodeArg - Http response or status code to be sent for this error
	 * @param localizeValuesArg - Whether the values should be localized
	 */
	public ZDBConnectorErrorCode(int errorCodeArg, String errorNameArg, int httpStatusCodeArg, boolean localizeValuesArg) {
		errorCode = errorCodeArg;
		errorName = errorNameArg;
		httpStatusCode = httpStatusCodeArg;
		localizeValues = localizeValuesArg;
		// Registration happens inside the constructor, so keep the field assignments above it. The
		// maps read errorCode.
		addToGlobal(ERRORCODES, this, "error code");
		addToGlobal(ERRORNAMES, this, "error code");
		addToGlobal(ERRORMSGKEYS, this, "msg key");
	}

	private static void addToGlobal(Map globalMap, ZDBConnectorErrorCode errCode, String propName) {
		// put() replaces any earlier entry, so the newest instance wins. A duplicate is logged at
		// SEVERE and is never rejected.
		ZDBConnectorErrorCode old = (ZDBConnectorErrorCode) globalMap.put(errCode.errorCode, errCode);
		if (old != null) {
			LOGGER.log(Level.SEVERE, "#######WRONG: An error with the same {0} already exists. New: {1} and old : {2}",
					new Object[] { propName, errCode, old });
		}

	}
	
	/**
	 * 
	 * @return Error object as string
	 */
	@Override
	public String toString() {
		// Example: {100001,CONNECTION_TIMED_OUT,408}.
		return "{" + errorCode + "," + errorName + "," + httpStatusCode + "}";
	}

	
	/**
	 * 
	 * @param obj Object to compare with
	 * @return Whether two errors are same or not
	 */
	@Override
	public boolean equals(Object obj) {
		// Only errorName is compared, so two codes with different numbers but the same name are
		// equal.
		if (obj == this) {
			return true ;
		} else if (!(obj instanceof ZDBConnectorErrorCode)) {
			return false ;
	     } else {
	    	 ZDBConnectorErrorCode other = (ZDBConnectorErrorCode)obj ;
	         return other.errorName.equals(errorName);
	     }
	}

	@Override
	public int hashCode() {
		return errorName.hashCode();
	}

}
