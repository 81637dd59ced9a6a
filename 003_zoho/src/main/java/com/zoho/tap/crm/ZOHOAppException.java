/*
 * Exception holding a numeric response code and a JSON error body; toString formats them, while
 * getMessage returns the raw JSON.
 */
package com.zoho.tap.crm;

import org.json.JSONException;
import org.json.JSONObject;

public class ZOHOAppException extends Exception {
	private int responseCode;
	private JSONObject errorResponse;

	@SuppressWarnings("unused")
	private ZOHOAppException() {
	}

	public ZOHOAppException(int responseCode, JSONObject errorResponse) {
		this.responseCode = responseCode;
		this.errorResponse = errorResponse;
	}

	@Override
	public String toString() {
		StringBuilder messageBuilder = new StringBuilder();
		try {
			// Example: code 400 with message "bad field" and details "x" gives "Error Code-400:
			// Cause-bad field, details -x"; a missing or non-string message falls back to the raw
			// JSON.
			messageBuilder.append("Error Code-" + responseCode + ": Cause-" + errorResponse.getString("message"));

			if (errorResponse.has("details") && !errorResponse.getString("details").isEmpty()) {
				messageBuilder.append(", details -" + errorResponse.getString("details"));
			}
		} catch (JSONException e) {
			return errorResponse.toString();
		}
		return messageBuilder.toString();
	}

	@Override
	public String getMessage() {
		return errorResponse.toString();
	}
}
