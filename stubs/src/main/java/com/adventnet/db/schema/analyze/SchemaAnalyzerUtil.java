/*
 * Stand-in for the app framework's SchemaAnalyzerUtil (com.adventnet.db.schema.analyze), which can't be had.
 */
package com.adventnet.db.schema.analyze;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Compares table definitions with the tables of the connected database. */
public class SchemaAnalyzerUtil {

	/** Whether any of the tables is missing or lacks a defined column. */
	public static boolean isDiffExists(List<String> tableNames) throws Exception {
		return !differences(tableNames).isEmpty();
	}

	/** One line per missing table or column. */
	public static List<String> differences(List<String> tableNames) throws Exception {
		List<String> diff = new ArrayList<>();
		try (Connection c = RelationalAPI.getInstance().getConnection()) {
			DatabaseMetaData md = c.getMetaData();
			for (String t : tableNames) {
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(t);
				if (td == null) {
					continue;
				}
				Set<String> cols = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
				try (ResultSet rs = md.getColumns(c.getCatalog(), null, t, null)) {
					while (rs.next()) {
						cols.add(rs.getString("COLUMN_NAME"));
					}
				}
				if (cols.isEmpty()) {
					diff.add("table " + t + " is missing");
					continue;
				}
				for (ColumnDefinition cd : td.getColumnList()) {
					if (!cols.contains(cd.getColumnName())) {
						diff.add("column " + t + "." + cd.getColumnName() + " is missing");
					}
				}
			}
		}
		return diff;
	}
}
