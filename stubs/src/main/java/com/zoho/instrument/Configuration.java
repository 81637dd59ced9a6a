/*
 * Stand-in for the monitoring agent's Configuration (com.zoho.instrument), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Agent settings: the allowed dispatch delay of each task-engine queue. */
public class Configuration {

	private static final Map<String, Integer> TE_CONF = new ConcurrentHashMap<>();

	public static void addTEConf(String queueName, int delayNotification) {
		TE_CONF.put(queueName, delayNotification);
	}

	public static Integer getTEConf(String queueName) {
		return TE_CONF.get(queueName);
	}
}
