/*
 * Stand-in for the data-access library's DBAnalyzerComparator (com.zoho.dbanalyzer.mickey), which can't be had.
 */
package com.zoho.dbanalyzer.mickey;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.schema.analyze.SchemaAnalyzerUtil;

import java.util.ArrayList;
import java.util.List;

/** Compares every non-template table definition loaded with the connected database. */
public class DBAnalyzerComparator {

	public static List<String> compare() throws Exception {
		List<String> tables = new ArrayList<>();
		for (Object o : MetaDataUtil.getMetaDataInfo().getTableDefinitions()) {
			TableDefinition td = (TableDefinition) o;
			if (!td.isTemplate()) {
				tables.add(td.getTableName());
			}
		}
		return SchemaAnalyzerUtil.differences(tables);
	}
}
