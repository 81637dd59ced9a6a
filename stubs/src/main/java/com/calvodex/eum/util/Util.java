// Stand-in for the agent framework's utility class: properties files, OS check and the
// server/agent clock difference.
package com.calvodex.eum.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TimeZone;

public class Util {

	private static long serverAgentTimeDiff = 0;

	/** Returns null when the file cannot be read. */
	public static Properties getFileAsProperties(String file) {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
			return props;
		} catch (Exception e) {
			EUMLog.log("UTIL", "cannot read " + file + " : " + e);
			return null;
		}
	}

	public static String getProperty(Properties props, String key, String defaultValue) {
		if (props == null) {
			return defaultValue;
		}
		String value = props.getProperty(key);
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	public static void updatePropertyFile(String file, Properties props) {
		if (props == null) {
			return;
		}
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (Exception e) {
			EUMLog.log("UTIL", "cannot write " + file + " : " + e);
		}
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** currentTime is the server's time in milliseconds; tz its time zone id. */
	public static void setServerAgentTimeDiff(String currentTime, String tz) {
		try {
			serverAgentTimeDiff = Long.parseLong(currentTime.trim()) - System.currentTimeMillis();
			EUMLog.log("UTIL", "server time zone " + (tz == null ? TimeZone.getDefault().getID() : tz) + ", difference " + serverAgentTimeDiff + " ms");
		} catch (Exception e) {
			EUMLog.log("UTIL", "no server time : " + currentTime);
		}
	}

	public static long getServerAgentTimeDiff() {
		return serverAgentTimeDiff;
	}
}
