// Stand-in for the agent framework's log class: writes through java.util.logging,
// to ${eum.home}/logs/agent<N>.log once initializeLog has run.
package com.calvodex.eum.util;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class EUMLog {

	private static final Logger LOGGER = Logger.getLogger("EUMLog");
	private static boolean initialized = false;

	public static synchronized void initializeLog() {
		if (initialized) {
			return;
		}
		initialized = true;
		try {
			File logDir = new File(System.getProperty("eum.home", "."), "logs");
			logDir.mkdirs();
			FileHandler handler = new FileHandler(new File(logDir, "agent%g.log").getPath(), 5 * 1024 * 1024, 5, true);
			handler.setFormatter(new SimpleFormatter());
			LOGGER.addHandler(handler);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "log file not opened", e);
		}
	}

	public static void log(String module, String message) {
		LOGGER.info("[" + module + "] " + message);
	}

	public static void log(String message) {
		LOGGER.info(message);
	}
}
