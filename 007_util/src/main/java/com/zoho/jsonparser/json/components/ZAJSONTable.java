/*
 * Builds one table's view from its column metadata map. The constructor walks the entries once,
 * keeping the column names in iteration order in columnsList and each name's dataType, as text, in
 * a lookup map.
 */
package com.zoho.jsonparser.json.components;

import com.zoho.jsonparser.json.components.util.ZAJSONManagerConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One flattened table of the metadata: its columns in order, each with its data type.
 */
public class ZAJSONTable implements ZAJSONManagerConstants
{
	private final String tableName;
	private final List<String> columnsList = new ArrayList<>();
	private final HashMap<String, String> columns = new HashMap<>();

	@SuppressWarnings("unchecked")
	ZAJSONTable(String tableName, Map<String, Object> columnMeta)
	{
		this.tableName = tableName;
		// A null columnMeta, as when a table entry has no column key, gives a table with no
		// columns instead of failing.
		if(columnMeta != null)
		{
			for(Map.Entry<String, Object> column : columnMeta.entrySet())
			{
				columnsList.add(column.getKey());
				// String.valueOf turns a missing dataType into the text "null" rather than a null
				// value.
				columns.put(column.getKey(), String.valueOf(((Map<String, Object>) column.getValue()).get(DATA_TYPE)));
			}
		}
	}

	public String getTableName()
	{
		return tableName;
	}

	public List<String> getColumnsList()
	{
		return columnsList;
	}

	/** column name to data type */
	public HashMap<String, String> getColumns()
	{
		return columns;
	}
}
