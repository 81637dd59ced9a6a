/*
 * Funnels agent error logging into EUMLog.log(module, msg); overloads without a module use AGENT,
 * and the Throwable overloads log the message first and then the printed stack trace as a separate
 * entry.
 */
package com.zoho.agent.logger;

import com.calvodex.eum.util.EUMLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ZDBLoggerUtil {
	
	public static final String MODULE = "AGENT";

	public static void logErrorMessage(Throwable t) {
		logErrorMessage(MODULE, t);
	}

	public static void logErrorMessage(String msg) {
		logErrorMessage(MODULE, msg);
	}

	public static void logErrorMessage(String module, Throwable t) {
		// The stack trace is printed into an in-memory string so it can take the same string path
		// as plain messages; the preceding message entry may be null when the Throwable carries no
		// message.
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		logErrorMessage(module, t.getMessage());
		logErrorMessage(module, sw.toString());
	}

	public static void logErrorMessage(String module, String msg) {
		EUMLog.log(module, msg);
	}

	public static void logErrorMessage(String module, String msg, Throwable t) {
		logErrorMessage(module, msg);
		logErrorMessage(module, t);
	}

}
