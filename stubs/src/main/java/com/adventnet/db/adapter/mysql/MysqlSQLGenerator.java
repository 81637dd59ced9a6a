/*
 * Stand-in for the app framework's MysqlSQLGenerator (com.adventnet.db.adapter.mysql), which can't be had.
 */
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.BaseSQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.IndexHintClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.List;

public class MysqlSQLGenerator extends BaseSQLGenerator {

	@Override
	protected String quote(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	@Override
	protected String escape(String text) {
		return text.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	protected String dbType(ColumnDefinition cd) {
		switch (cd.getDataType().toUpperCase()) {
		case "INTEGER":
			return "INT";
		case "BIGINT":
			return "BIGINT";
		case "TINYINT":
			return "TINYINT";
		case "BOOLEAN":
			return "BOOLEAN";
		case "DOUBLE":
		case "FLOAT":
			return "DOUBLE";
		case "DECIMAL":
			return "DECIMAL(20,5)";
		case "TIMESTAMP":
		case "DATETIME":
			return "DATETIME(3)";
		case "DATE":
			return "DATE";
		case "BLOB":
			return "LONGBLOB";
		case "TEXT":
		case "CLOB":
			return "LONGTEXT";
		default:
			int n = cd.getMaxLength() > 0 ? cd.getMaxLength() : 255;
			return n > 16000 ? "LONGTEXT" : "VARCHAR(" + n + ")";
		}
	}

	@Override
	protected String generatedType(ColumnDefinition cd) {
		return dbType(cd) + " NOT NULL AUTO_INCREMENT";
	}

	@Override
	protected String indexHints(SelectQuery sq, Table t) {
		List<IndexHintClause> hints = sq.getIndexHint(t);
		if (hints == null) {
			return "";
		}
		List<String> s = new ArrayList<>();
		for (IndexHintClause h : hints) {
			s.add(hint(h));
		}
		return " " + String.join(" ", s);
	}
}
