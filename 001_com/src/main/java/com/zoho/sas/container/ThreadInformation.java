/*
 * Builds a text dump of every live thread's name, state and stack frames from the platform thread
 * MX bean. It logs the dump at INFO and returns the same text to the caller.
 */
package com.zoho.sas.container;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.logging.Logger;

/**
 * Writes a dump of every thread's stack to the log, for connection-exhaustion reports.
 */
public class ThreadInformation {

	private static final Logger LOGGER = Logger.getLogger(ThreadInformation.class.getName());

	public static String takeThreadDump() {
		StringBuilder dump = new StringBuilder("Thread dump").append(System.lineSeparator());
		// Monitor and synchronizer details are requested, but only the name, state and frames are
		// written.
		for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
			dump.append('"').append(info.getThreadName()).append("\" ").append(info.getThreadState()).append(System.lineSeparator());
			for (StackTraceElement element : info.getStackTrace()) {
				dump.append("\tat ").append(element).append(System.lineSeparator());
			}
		}
		LOGGER.info(dump.toString());
		return dump.toString();
	}
}
