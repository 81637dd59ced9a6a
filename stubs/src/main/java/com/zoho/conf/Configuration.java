/*
 * Stand-in for the app framework's configuration store (com.zoho.conf), which can't be had.
 * Keys come from the properties file named by the system property "conf.file" (if any), then
 * from system properties, which win; set() changes the value for this process.
 */
package com.zoho.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Configuration {

	private static final Logger LOGGER = Logger.getLogger(Configuration.class.getName());
	private static final Properties PROPS = new Properties();

	static {
		String file = System.getProperty("conf.file");
		if (file != null) {
			try (InputStream in = new FileInputStream(file)) {
				PROPS.load(in);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "cannot read " + file, e);
			}
		}
	}

	public static String get(String key) {
		String value = System.getProperty(key);
		return value != null ? value : PROPS.getProperty(key);
	}

	public static String getString(String key) {
		return get(key);
	}

	public static String getString(String key, String defaultValue) {
		String value = get(key);
		return value != null ? value : defaultValue;
	}

	public static boolean getBoolean(String key) {
		return Boolean.parseBoolean(get(key));
	}

	public static boolean getBoolean(String key, String defaultValue) {
		return Boolean.parseBoolean(getString(key, defaultValue));
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = get(key);
		return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
	}

	public static Integer getInteger(String key) {
		String value = get(key);
		return value != null ? Integer.valueOf(value.trim()) : null;
	}

	public static int getInteger(String key, int defaultValue) {
		String value = get(key);
		return value != null ? Integer.parseInt(value.trim()) : defaultValue;
	}

	public static int getInt(String key) {
		return getInteger(key, 0);
	}

	public static Long getLong(String key) {
		String value = get(key);
		return value != null ? Long.valueOf(value.trim()) : null;
	}

	public static long getLong(String key, long defaultValue) {
		String value = get(key);
		return value != null ? Long.parseLong(value.trim()) : defaultValue;
	}

	public static void set(String key, String value) {
		if (value == null) {
			PROPS.remove(key);
			System.clearProperty(key);
		} else {
			PROPS.setProperty(key, value);
			if (System.getProperty(key) != null) {
				System.setProperty(key, value);
			}
		}
	}
}
