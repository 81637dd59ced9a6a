/*
 * Stand-in for the app framework's MetaDataUtil (com.adventnet.db.persistence.metadata.util), which can't be had.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.zoho.conf.Configuration;

import java.util.List;

/**
 * Static access to the meta data info of the process. Its class is named by the configuration key
 * "com.adventnet.db.persistence.metadata.util.MetaDataInfo" (default LocalMetaDataInfo).
 */
public class MetaDataUtil {

	private static volatile MetaDataInfo metaDataInfo;

	public static MetaDataInfo getMetaDataInfo() {
		if (metaDataInfo == null) {
			synchronized (MetaDataUtil.class) {
				if (metaDataInfo == null) {
					String cls = Configuration.getString(MetaDataInfo.class.getName(), LocalMetaDataInfo.class.getName());
					try {
						metaDataInfo = (MetaDataInfo) Class.forName(cls).getDeclaredConstructor().newInstance();
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException("cannot create " + cls, e);
					}
				}
			}
		}
		return metaDataInfo;
	}

	public static void setMetaDataInfo(MetaDataInfo mdi) {
		metaDataInfo = mdi;
	}

	public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
		return getMetaDataInfo().getTableDefinitionByName(tableName);
	}

	public static DataDictionary getDataDictionary(String moduleName) throws MetaDataException {
		return getMetaDataInfo().getDataDictionary(moduleName);
	}

	public static String getModuleNameOfTable(String tableName) {
		return getMetaDataInfo().getModuleNameOfTable(tableName);
	}

	public static String getAttribute(String tableName, String attributeName) throws MetaDataException {
		return getMetaDataInfo().getAttribute(tableName, attributeName);
	}

	public static TemplateMetaHandler getTemplateHandler(String ddName) throws MetaDataException {
		return getMetaDataInfo().getTemplateHandler(ddName);
	}

	public static java.util.Set<String> getAllModuleNames() {
		MetaDataInfo mdi = getMetaDataInfo();
		return new java.util.LinkedHashSet<>(mdi instanceof LocalMetaDataInfo ? ((LocalMetaDataInfo) mdi).getAllModuleNames() : new java.util.ArrayList<>());
	}

	public static void removeDataDictionaryConfiguration(String moduleName) {
		MetaDataInfo mdi = getMetaDataInfo();
		if (mdi instanceof LocalMetaDataInfo) {
			((LocalMetaDataInfo) mdi).removeDataDictionaryConfiguration(moduleName);
		}
	}
}
