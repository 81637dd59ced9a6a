/*
 * Reacts to reloaded com.zoho.instrument.* values. The SQL-comments flag is kept in a static field
 * read through isMISQLCommentsEnabled. The payload, Redis-key and call-trace flags are written to
 * the Configuration constants map as 1 or 0 with the root flag true. Other keys are ignored.
 */
package com.zoho.instrument;

import com.zoho.conf.ConfigurationListener;

public class MIConfListener implements ConfigurationListener {

	private static final String ENABLE_MI_SQL_COMMENTS = "com.zoho.instrument.sqlcomments.enable";
	private static final String ENABLE_CALLPAYLOAD = "com.zoho.instrument.callpayload.enable";
	private static final String CAPTURE_REDIS_KEY = "com.zoho.instrument.rediskey.enable";
	private static final String CALL_TRACE_ENABLED = "com.zoho.instrument.calltrace.enable";

	/**
	 * Read once at class load, defaulting to true; later changes arrive only through valueChanged.
	 */
	private static Boolean enableMISQLComments = com.zoho.conf.Configuration.getBoolean("com.zoho.instrument.sqlcomments.enable","true");


	@Override
	public void valueChanged(String key, String reloadedValue) {
		switch(key) {

			// Boolean.parseBoolean yields false for anything but "true" in any case, including
			// null.
			case ENABLE_MI_SQL_COMMENTS:	enableMISQLComments = Boolean.parseBoolean(reloadedValue);
				break;

			case ENABLE_CALLPAYLOAD: Configuration.addInConstantsMap(Configuration.Constants.PAYLOAD_ENABLED,Boolean.parseBoolean(reloadedValue)?1:0,true);
				break;

			case CAPTURE_REDIS_KEY: Configuration.addInConstantsMap(Configuration.Constants.CAPTURE_REDIS_KEY,Boolean.parseBoolean(reloadedValue)?1:0,true);
				break;

			case CALL_TRACE_ENABLED: Configuration.addInConstantsMap(Configuration.Constants.CALL_TRACE_ENABLED,Boolean.parseBoolean(reloadedValue)?1:0,true);
				break;

		}
	}

	public static Boolean isMISQLCommentsEnabled(){
		return enableMISQLComments;
	}
}
