// Stand-in for the analytics client library's reply-parsing error.
package com.adventnet.zoho.client.report;

public class ParseException extends Exception {

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
