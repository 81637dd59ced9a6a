package com.zoho.jsonparser.json.components;

import com.zoho.jsonparser.json.adapter.JSONOrderedObject;
import com.zoho.jsonparser.json.components.util.ZAJSONManagerConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The tables a JSON input flattens into: table name to {"metaData": keys, "column": columns}.
 */
public class ZAJSONMetaData implements ZAJSONManagerConstants
{
	private final JSONOrderedObject metaJSONObject;

	public ZAJSONMetaData(JSONOrderedObject metaJSONObject)
	{
		this.metaJSONObject = metaJSONObject;
	}

	@SuppressWarnings("unchecked")
	public List<String> getTablesList()
	{
		return new ArrayList<>(metaJSONObject.keySet());
	}

	/** null if there is no such table */
	@SuppressWarnings("unchecked")
	public ZAJSONTable getTable(String tableName)
	{
		Map<String, Object> table = (Map<String, Object>) metaJSONObject.get(tableName);
		return (table == null) ? null : new ZAJSONTable(tableName, (Map<String, Object>) table.get(COLUMN));
	}

	public JSONOrderedObject getMetaJSONObject()
	{
		return metaJSONObject;
	}
}
