/*
 * Stand-in for the monitoring agent's InstrumentInitiator (com.zoho.instrument), which can't be had.
 */
package com.zoho.instrument;

import java.util.logging.Logger;

/**
 * Would connect the agent to the monitoring server; no such server is reachable here, so it only
 * records where the agent would report to.
 */
public class InstrumentInitiator {

	private static final Logger LOGGER = Logger.getLogger(InstrumentInitiator.class.getName());
	private static volatile String target;

	public static void initiate(String protocol, String domain, String localIp, String appPort, String buildLabel) {
		target = protocol + "://" + domain;
		LOGGER.info("monitoring agent for " + localIp + ":" + appPort + " (" + buildLabel + ") would report to " + target);
	}

	public static String getTarget() {
		return target;
	}
}
