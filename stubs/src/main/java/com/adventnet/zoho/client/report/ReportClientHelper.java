// Stand-in for the analytics client library's URL helper.
package com.adventnet.zoho.client.report;

public class ReportClientHelper {

	/** Appends "?" to a URL that has no query part yet. */
	public static String checkAndAppendQMark(String url) {
		return url.indexOf('?') == -1 ? url + "?" : url;
	}
}
