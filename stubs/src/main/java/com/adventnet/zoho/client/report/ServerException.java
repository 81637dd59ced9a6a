// Stand-in for the analytics client library's server error: an HTTP status and the reply body.
package com.adventnet.zoho.client.report;

public class ServerException extends Exception {

	private final int httpStatusCode;

	public ServerException(int httpStatusCode, String message) {
		super(message);
		this.httpStatusCode = httpStatusCode;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}
}
