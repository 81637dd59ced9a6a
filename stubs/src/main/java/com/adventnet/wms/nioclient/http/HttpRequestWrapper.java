// Stand-in for the server-push client library's request: the last message received and the
// headers of the upgrade response.
package com.adventnet.wms.nioclient.http;

import java.util.HashMap;
import java.util.Map;

public class HttpRequestWrapper {

	protected final Response response = new Response();

	public Response getResponse() {
		return response;
	}

	public static class Response {

		public String responseString = "";
		Map<String, String> responseHeaders = new HashMap<>();

		public String getResponseString() {
			return responseString;
		}

		public Map<String, String> getResponseHeaders() {
			return responseHeaders;
		}
	}
}
