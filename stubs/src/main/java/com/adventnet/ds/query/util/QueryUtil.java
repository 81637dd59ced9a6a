/*
 * Stand-in for the app framework's QueryUtil (com.adventnet.ds.query.util), which can't be had.
 */
package com.adventnet.ds.query.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Criteria helpers. A criteria as JSON is either {"tablename", "columnname", "value" (or an array
 * of values), "comparator", optional "casesensitive"} or {"criteria1", "operator" ("and"/"or"),
 * "criteria2"}.
 */
public class QueryUtil {

	public static Criteria jsonToCriteria(JSONObject json) {
		if (json.has("criteria1")) {
			Criteria left = jsonToCriteria(json.getJSONObject("criteria1"));
			Criteria right = jsonToCriteria(json.getJSONObject("criteria2"));
			return "or".equalsIgnoreCase(json.optString("operator", "and")) ? left.or(right) : left.and(right);
		}
		Object value = json.opt("value");
		if (value instanceof JSONArray) {
			value = ((JSONArray) value).toList().toArray();
		} else if (value == JSONObject.NULL) {
			value = null;
		}
		return new Criteria(new Column(json.getString("tablename"), json.getString("columnname")), value, json.getInt("comparator"), json.optBoolean("casesensitive", true));
	}

	/** Sets the SQL type of each column of the criteria from its table definition. */
	public static void setTypeForCriteria(Criteria c) throws Exception {
		if (c == null) {
			return;
		}
		if (c.getLeftCriteria() != null) {
			setTypeForCriteria(c.getLeftCriteria());
			setTypeForCriteria(c.getRightCriteria());
			return;
		}
		Column col = c.getColumn();
		TableDefinition td = col.getTableAlias() == null ? null : MetaDataUtil.getTableDefinitionByName(col.getTableAlias());
		ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(col.getColumnName());
		if (cd != null) {
			col.setType(cd.getSQLType());
			col.setDataType(cd.getDataType());
		}
	}
}
