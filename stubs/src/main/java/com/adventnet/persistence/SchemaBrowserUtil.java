/*
 * Stand-in for the app framework's SchemaBrowserUtil (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.util.LocalMetaDataInfo;
import com.adventnet.db.persistence.metadata.util.MetaDataInfo;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

/** Fills a meta data info with every module data dictionary loaded in the process. */
public class SchemaBrowserUtil {

	public static void loadAllModuleDDInMetaDataInfo(MetaDataInfo target) throws Exception {
		MetaDataInfo source = MetaDataUtil.getMetaDataInfo();
		if (source == target || !(source instanceof LocalMetaDataInfo)) {
			return;
		}
		for (String module : ((LocalMetaDataInfo) source).getAllModuleNames()) {
			DataDictionary dd = source.getDataDictionary(module);
			target.addDataDictionaryConfiguration(dd);
		}
	}
}
