/*
 * Loads a properties file once when the class initialises and serves its values through static
 * typed getters. The path comes from the TAPTARGET_HOME system property, or else server.dir plus
 * datapipeline/dataprep, followed by conf/TapTarget/taptarget.properties. The static block runs
 * the private constructor, which loads the file and throws if nothing was loaded; that exception
 * is only logged, so getInstance then returns null. The getters read the shared static appProps
 * directly, so they still work, falling back to their defaults, after a failed load, and
 * setProperty changes the values for every caller.
 */
package com.zoho.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TapTargetProperties {

	private static Properties appProps = new Properties();
	private static final String CLASSNAME = TapTargetProperties.class.getName();
	/**
	 * If server.dir is also unset, string concatenation puts "null" into the path.
	 */
	private static final String PROPERTIES_PATH = System
			.getProperty("TAPTARGET_HOME", System.getProperty("server.dir") + File.separator + "datapipeline" + File.separator + "dataprep")
			+ File.separator + "conf" + File.separator + "TapTarget" + File.separator + "taptarget.properties";
	private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

	private static TapTargetProperties props;

	static {
		props = null;
		try {
			// If construction fails, props stays null and getInstance returns null.
			props = new TapTargetProperties();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "static", e);
		}
	}

	private TapTargetProperties() throws Exception {

		// readFromPropFile never throws; a missing or unreadable file gives an empty Properties,
		// which is still assigned before the check below.
		appProps = readFromPropFile();
		if (appProps.isEmpty()) {
			throw new Exception("taptarget.properties not initialized");
		}
	}

	public static TapTargetProperties getInstance() {
		return props;
	}

	public static String getProperty(final String key) {
		return appProps.getProperty(key);
	}

	public static String getProperty(final String key, final String defaultValue) {
		final String value = appProps.getProperty(key);
		return value != null ? value : defaultValue;
	}

	public static boolean getBoolean(final String key) {
		final String value = appProps.getProperty(key);
		// Only a case-insensitive "true" gives true; a missing key or any other value gives false.
		return value != null && value.equalsIgnoreCase("true") ? true : false;
	}

	public static boolean getBoolean(final String key, final boolean defaultValue) {
		final String value = appProps.getProperty(key);
		// The default is used only when the key is absent; any value other than "true" in any case
		// gives false.
		return value != null ? Boolean.parseBoolean(value.toLowerCase()) : defaultValue;
	}

	public static Integer getInteger(final String key) {
		return getInteger(key, null);
	}

	public static Integer getInteger(final String key, final Integer defaultValue) {
		final String value = appProps.getProperty(key);
		// Integer.decode accepts "0x1F" (31), "#10" (16) and "010" (8, octal); a non-numeric value
		// throws NumberFormatException instead of returning the default.
		return value != null ? Integer.decode(value) : defaultValue;
	}

	public static Long getLong(final String key) {
		return getLong(key, null);
	}

	public static Long getLong(final String key, final Long defaultValue) {
		final String value = appProps.getProperty(key);
		return value != null ? Long.decode(value) : defaultValue;
	}

	/**
	 * Returns the previous value or null; the change stays in memory and is not written back to
	 * the file.
	 */
	public static Object setProperty(final String key, final String value) {
		return appProps.setProperty(key, value);
	}

	private static Properties readFromPropFile() {

		FileInputStream fileIOStream = null;
		final Properties stParams = new Properties();
		try {
			fileIOStream = new FileInputStream(PROPERTIES_PATH);
			stParams.load(fileIOStream);
		} catch (final Exception e) {
			// On failure, whatever was loaded before the exception is returned, so the result may
			// be empty.
			LOGGER.log(Level.WARNING, "Taptarget properties loading failed", e);
		} finally {
			// The stream is closed in finally whether or not load succeeded; a failed close is
			// only logged.
			if (fileIOStream != null) {
				try {
					fileIOStream.close();
				} catch (final Exception e) {
					LOGGER.log(Level.SEVERE, "Unable to close taptarget file stream", e);
				}
			}
		}
		return stParams;
	}
}
