/*
 * Unchecked exception carrying a connector error code and optional replacement values.
 */
package com.zoho.analytics.db.error;

public class ZDBConnectorException extends RuntimeException {

	private final ZDBConnectorErrorCode zdbConnectorErrorCode;
	private final Object[] valsToReplace;

	/**
	 * No replacement values and no cause.
	 */
	public ZDBConnectorException(ZDBConnectorErrorCode errCode) {
		this(errCode, null, null);
	}

	/**
	 * cause may be null, in which case there is no cause.
	 */
	public ZDBConnectorException(ZDBConnectorErrorCode errCode, Object[] valsToReplace, Throwable cause, Object... arg) {
		// A non-null cause also becomes the message, through the cause's toString.
		super(cause);
		this.zdbConnectorErrorCode = errCode;
		// The array is kept by reference, and getValsToReplace returns that same array.
		this.valsToReplace = valsToReplace;
	}

	@Override
	public String toString() {
		
		return null;
	}

	public ZDBConnectorErrorCode getZdbConnectorErrorCode() {
		return zdbConnectorErrorCode;
	}

	public Object[] getValsToReplace() {
		return valsToReplace;
	}
}
