/*
 * Stand-in for the app framework's Processor (com.zoho.conf), which can't be had.
 */
package com.zoho.conf;

import java.util.Map;

/** Adjusts the configuration values once they are loaded. */
public interface Processor {

	void process(Map<String, String> confProps) throws Exception;
}
