/*
 * Stand-in for the app framework's PersistenceInitializer (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.DataSourcePlugIn;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Persistence settings: app.home/conf/persistence-configurations.properties (keys such as DSPlugin,
 * DataSourcePlugIn, DSAdapter, ECTag, TransactionTimeOut), then the process configuration with the
 * prefix "persistence."; the database itself comes from app.home/conf/database_params.conf (url,
 * username, password, drivername, maxsize).
 */
public class PersistenceInitializer {

	private static Properties settings;

	private static synchronized Properties settings() {
		if (settings == null) {
			settings = load("conf/persistence-configurations.properties");
		}
		return settings;
	}

	static Properties load(String relative) {
		Properties p = new Properties();
		File f = new File(Configuration.getString("app.home", "."), relative);
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("cannot read " + f, e);
			}
		}
		return p;
	}

	public static String getConfigurationValue(String key) {
		String v = Configuration.getString("persistence." + key);
		return v != null ? v : settings().getProperty(key);
	}

	public static Properties getDBProperties() {
		return load("conf/database_params.conf");
	}

	/** Creates and initialises a pool plug-in (class DataSourcePlugIn) for a database's properties. */
	public static DataSourcePlugIn createDataSourcePlugIn(Properties props) throws Exception {
		return createDataSourcePlugIn(getConfigurationValue("DataSourcePlugIn"), props);
	}

	/** Creates and initialises the main data source plug-in (class DSPlugin) of the persistence layer. */
	public static DataSourcePlugIn createMainDataSourcePlugIn(Properties props) throws Exception {
		return createDataSourcePlugIn(getConfigurationValue("DSPlugin"), props);
	}

	private static DataSourcePlugIn createDataSourcePlugIn(String cls, Properties props) throws Exception {
		DataSourcePlugIn plugin = (DataSourcePlugIn) Class.forName(cls != null ? cls : "com.adventnet.ds.DefaultDataSourcePlugIn").getDeclaredConstructor().newInstance();
		plugin.initialize(props);
		return plugin;
	}

	/** Loads app.home/conf/MODULE/data-dictionary.xml (under moduleDir if given) into the meta data. */
	public static DataDictionary loadDD(String moduleName, String moduleDir) throws Exception {
		File dir = moduleDir != null ? new File(moduleDir) : new File(Configuration.getString("app.home", "."), "conf/" + moduleName);
		File f = new File(dir, "data-dictionary.xml");
		DataDictionary dd = PersistenceUtil.getDataDictionary(f.toURI().toURL());
		MetaDataUtil.getMetaDataInfo().addDataDictionaryConfiguration(dd);
		return dd;
	}

	/** Personalities are not used by this stand-in. */
	public static void loadPersonality(String moduleName, String moduleDir) {
	}
}
