package com.adventnet.sas.util;

import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the admin servlet records as user actions, from conf/SAS/user-actions.properties:
 * "values.KEY" lists (comma separated) the methods ("values.method") or parameters
 * ("values.globalParameters", "values.METHOD") left out of the record; "label.NAME" is the
 * text shown for a method or parameter, NAME itself when missing.
 */
public class UserActionsUtil {

	private static final Logger LOGGER = Logger.getLogger(UserActionsUtil.class.getName());
	private static Properties props;

	private static synchronized Properties props() {
		if (props == null) {
			props = new Properties();
			File file = new File(Configuration.getString("app.home"), "conf/SAS/user-actions.properties");
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					props.load(in);
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "cannot read " + file, e);
				}
			}
		}
		return props;
	}

	public static String[] getValues(String key) {
		String value = props().getProperty("values." + key, "").trim();
		return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
	}

	public static String getProperty(String name) {
		return props().getProperty("label." + name, name);
	}
}
