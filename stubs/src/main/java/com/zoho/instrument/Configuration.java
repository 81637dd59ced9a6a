/*
 * Stand-in for the monitoring agent's Configuration (com.zoho.instrument), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Agent settings: the allowed dispatch delay of each task-engine queue, numeric switches
 * (Constants) and the key=value settings of the agent's configuration file.
 */
public class Configuration {

	public enum Constants {
		PAYLOAD_ENABLED, CAPTURE_REDIS_KEY, PAYLOAD_QUEUE_SIZE, REQUEST_SAMPLE_SIZE, CALL_TRACE_ENABLED, CALL_TRACE_FOR_DEV
	}

	private static final Map<Constants, Integer> CONSTANTS = new ConcurrentHashMap<>();
	private static final java.util.Properties SETTINGS = new java.util.Properties();

	public static void addInConstantsMap(Constants key, int value, boolean isRoot) {
		CONSTANTS.put(key, value);
	}

	public static Integer getConstant(Constants key) {
		return CONSTANTS.get(key);
	}

	/** Reads the agent settings: every element with name and value attributes (a missing file is skipped). */
	public static void load(String file, boolean isRoot) throws Exception {
		java.io.File f = new java.io.File(file);
		if (!f.exists()) {
			return;
		}
		org.w3c.dom.NodeList nl = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("*");
		for (int i = 0; i < nl.getLength(); i++) {
			org.w3c.dom.Element e = (org.w3c.dom.Element) nl.item(i);
			if (e.hasAttribute("name") && e.hasAttribute("value")) {
				SETTINGS.setProperty(e.getAttribute("name"), e.getAttribute("value"));
			}
		}
	}

	public static String getSetting(String name) {
		return SETTINGS.getProperty(name);
	}

	private static final Map<String, Integer> TE_CONF = new ConcurrentHashMap<>();

	public static void addTEConf(String queueName, int delayNotification) {
		TE_CONF.put(queueName, delayNotification);
	}

	public static Integer getTEConf(String queueName) {
		return TE_CONF.get(queueName);
	}
}
