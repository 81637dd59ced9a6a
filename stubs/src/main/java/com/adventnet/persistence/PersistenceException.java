/*
 * Stand-in for the app framework's PersistenceException (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

public class PersistenceException extends Exception {

	public PersistenceException() {
	}

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public PersistenceException(Throwable cause) {
		super(cause);
	}
}
