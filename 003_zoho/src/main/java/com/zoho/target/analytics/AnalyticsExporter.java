/*
 * Holds a config and a stream catalog for a runnable whose run does nothing.
 */
package com.zoho.target.analytics;

import org.json.JSONObject;

public class AnalyticsExporter implements Runnable{
	JSONObject config;
	JSONObject streamCatalog;

	AnalyticsExporter(JSONObject config,JSONObject streamCatalog){
		this.config = config;
		this.streamCatalog = streamCatalog;
	}

	@Override
	public void run() {

	}
}
