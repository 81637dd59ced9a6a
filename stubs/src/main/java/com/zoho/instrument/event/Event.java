/*
 * Stand-in for the monitoring agent's Event (com.zoho.instrument.event), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument.event;

import java.util.logging.Logger;

/** A notable event for the monitoring server; here it is logged as a warning. */
public class Event {

	private static final Logger LOGGER = Logger.getLogger(Event.class.getName());

	public enum EventScope {
		SERVICE, SERVER, REQUEST
	}

	public static void createEvent(String name, String message, String version, String type, String host, EventScope scope) {
		LOGGER.warning("event " + name + " [" + type + ", " + version + ", " + host + ", " + scope + "]: " + message);
	}
}
