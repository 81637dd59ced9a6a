/*
 * Stand-in for the data-access library's DBAnalyzerComparator (com.zoho.dbanalyzer.mickey), which can't be had.
 */
package com.zoho.dbanalyzer.mickey;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.schema.analyze.SchemaAnalyzerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Compares the application's non-template table definitions with the connected (tenant) database:
 * the tables of the grid's own modules and of the framework's modules live in the grid database,
 * not in a tenant schema, and are left out.
 */
public class DBAnalyzerComparator {

	private static final Set<String> NOT_IN_TENANT_SCHEMAS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	static {
		NOT_IN_TENANT_SCHEMAS.addAll(Arrays.asList("SAS", "SAS_TEMP", "Scheduler", "MetaPersistence", "Persistence", "SQGen"));
	}

	public static List<String> compare() throws Exception {
		List<String> tables = new ArrayList<>();
		for (Object o : MetaDataUtil.getMetaDataInfo().getTableDefinitions()) {
			TableDefinition td = (TableDefinition) o;
			if (!td.isTemplate() && !NOT_IN_TENANT_SCHEMAS.contains(MetaDataUtil.getModuleNameOfTable(td.getTableName()))) {
				tables.add(td.getTableName());
			}
		}
		return SchemaAnalyzerUtil.differences(tables);
	}
}
