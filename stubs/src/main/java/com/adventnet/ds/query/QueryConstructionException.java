/*
 * Stand-in for the app framework's QueryConstructionException (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {

	public QueryConstructionException() {
	}

	public QueryConstructionException(String message) {
		super(message);
	}

	public QueryConstructionException(String message, Throwable cause) {
		super(message, cause);
	}

	public QueryConstructionException(Throwable cause) {
		super(cause);
	}
}
