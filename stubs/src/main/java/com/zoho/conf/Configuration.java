/*
 * Stand-in for the app framework's configuration store (com.zoho.conf), which can't be had.
 * Keys come from the properties file named by the system property "conf.file" (if any), then
 * from system properties, which win; set() changes the value for this process and tells the
 * listeners registered for the key. Values written as ENC(...) are decrypted by the Decrypter
 * class named by the key "com.zoho.conf.Decrypter"; the Processor classes named (comma separated)
 * by "com.zoho.conf.Processor" adjust the values in runProcessors().
 */
package com.zoho.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Configuration {

	private static final Logger LOGGER = Logger.getLogger(Configuration.class.getName());
	private static final Properties PROPS = new Properties();
	private static final Map<String, List<ConfigurationListener>> LISTENERS = new HashMap<>();
	private static final List<Object[]> PATTERN_LISTENERS = new CopyOnWriteArrayList<>();
	private static volatile Decrypter decrypter;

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
		value = value != null ? value : PROPS.getProperty(key);
		if (value != null && value.startsWith("ENC(") && value.endsWith(")")) {
			value = decrypter().decrypt(value.substring(4, value.length() - 1));
		}
		return value;
	}

	private static Decrypter decrypter() {
		if (decrypter == null) {
			String cls = PROPS.getProperty("com.zoho.conf.Decrypter", System.getProperty("com.zoho.conf.Decrypter"));
			if (cls == null) {
				throw new IllegalStateException("An encrypted value needs com.zoho.conf.Decrypter");
			}
			try {
				decrypter = (Decrypter) Class.forName(cls).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return decrypter;
	}

	/** Every key known (file and system properties). */
	public static Set<String> keys() {
		Set<String> keys = new TreeSet<>(PROPS.stringPropertyNames());
		keys.addAll(System.getProperties().stringPropertyNames());
		return keys;
	}

	/** Runs the configured processors over the values read from the file. */
	public static void runProcessors() throws Exception {
		String classes = get("com.zoho.conf.Processor");
		if (classes == null) {
			return;
		}
		Map<String, String> map = new HashMap<>();
		for (String k : PROPS.stringPropertyNames()) {
			map.put(k, PROPS.getProperty(k));
		}
		for (String cls : classes.split(",")) {
			((Processor) Class.forName(cls.trim()).getDeclaredConstructor().newInstance()).process(map);
		}
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (!e.getValue().equals(PROPS.getProperty(e.getKey()))) {
				set(e.getKey(), e.getValue());
			}
		}
	}

	public static synchronized void registerKey(String key, ConfigurationListener listener) {
		LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public static void registerKeys(Set<String> keys, ConfigurationListener listener) {
		for (String k : keys) {
			registerKey(k, listener);
		}
	}

	/** Listens to every key matching a pattern where "*" stands for any text. */
	public static void registerKeyPattern(String pattern, ConfigurationListener listener) {
		Pattern p = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
		PATTERN_LISTENERS.add(new Object[] { p, listener });
	}

	private static void notifyListeners(String key, String value) {
		List<ConfigurationListener> all = new ArrayList<>();
		synchronized (Configuration.class) {
			all.addAll(LISTENERS.getOrDefault(key, new ArrayList<>()));
		}
		for (Object[] pl : PATTERN_LISTENERS) {
			if (((Pattern) pl[0]).matcher(key).matches()) {
				all.add((ConfigurationListener) pl[1]);
			}
		}
		for (ConfigurationListener l : all) {
			try {
				l.valueChanged(key, value);
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "listener of " + key + " failed", e);
			}
		}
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

	/** The number, or 0 when the key is not set (callers compare it with 0). */
	public static Integer getInteger(String key) {
		String value = get(key);
		return value != null ? Integer.valueOf(value.trim()) : 0;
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
		notifyListeners(key, value);
	}
}
