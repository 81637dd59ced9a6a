// Stand-in for the SQL translation library's parse error.
package com.adventnet.swissqlapi.sql.parser;

public class ParseException extends Exception {

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
