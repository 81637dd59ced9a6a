/*
 * Stand-in for the app framework's MetaDataException (com.adventnet.db.persistence.metadata), which can't be had.
 */
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {

	public MetaDataException() {
	}

	public MetaDataException(String message) {
		super(message);
	}

	public MetaDataException(String message, Throwable cause) {
		super(message, cause);
	}

	public MetaDataException(Throwable cause) {
		super(cause);
	}
}
