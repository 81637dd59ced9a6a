/*
 * Stand-in for the app framework's DataAccessException (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

public class DataAccessException extends Exception {

	public DataAccessException() {
	}

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataAccessException(Throwable cause) {
		super(cause);
	}
}
