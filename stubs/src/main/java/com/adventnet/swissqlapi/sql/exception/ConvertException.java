// Stand-in for the SQL translation library's conversion error.
package com.adventnet.swissqlapi.sql.exception;

public class ConvertException extends Exception {

	public ConvertException(String message, Throwable cause) {
		super(message, cause);
	}
}
