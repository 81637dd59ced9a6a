package com.zoho.jsonparser.json.components.util;

import com.zoho.jsonparser.fetcher.DataFetcherTable;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.simple.JSONArray;

/**
 * The steps of ZAJSONNormalizerUtil that deal with its output: metadata, batches and column lists.
 */
@SuppressWarnings("unchecked")
public class ZAJSONNormalizerMethods implements ZAJSONManagerConstants
{
	/**
	 * Puts each table's keys and columns into metaData, parent tables before their children.
	 * @return metaData
	 */
	public static Object writeMetaData(JSONOrderedObject metaData, HashMap<String, Object> jsonData, ZAJSONNormalizerParam param)
	{
		for(String tableName : new TreeSet<>(jsonData.keySet()))
		{
			Map<String, Object> table = (Map<String, Object>) jsonData.get(tableName);
			JSONOrderedObject entry = new JSONOrderedObject();
			entry.put(META_DATA, table.get(META_DATA));
			entry.put(COLUMN, table.get(COLUMN));
			metaData.put(tableName, entry);
		}
		return metaData;
	}

	/**
	 * Elements up to startCount (counted from 1 over the whole input) are skipped.
	 */
	public static boolean checkJsonToProcess(ZAJSONNormalizerParam param, long overAllCount)
	{
		return overAllCount > param.getStartCount();
	}

	/**
	 * Hands the rows gathered so far to each fetched table's handler, laid out in the columns it
	 * asked for (a missing value is an empty string), then clears them.
	 */
	public static void writeDataToFile(ZAJSONNormalizerParam param, HashMap<String, Object> jsonData, long batchCount) throws Exception
	{
		for(DataFetcherTable table : param.getJsonDataFetchers())
		{
			Map<String, Object> entry = (Map<String, Object>) jsonData.get(table.getTableName());
			Object data = (entry == null) ? null : entry.get(DATA);
			if(data == null)
			{
				continue;
			}
			List<Object> rows = (data instanceof JSONArray) ? (JSONArray) data : List.of(data);
			JSONArray output = new JSONArray();
			for(Object row : rows)
			{
				Map<String, Object> values = (Map<String, Object>) row;
				JSONOrderedObject record = new JSONOrderedObject();
				for(String column : table.getColumns())
				{
					record.put(column, values.containsKey(column) ? values.get(column) : "");
				}
				output.add(record);
			}
			table.getResultHandler().handleData(table.getColumns(), output);
		}
		jsonData.clear();
	}

	/**
	 * @return columns with the entries of newColumns it lacks added at the end
	 */
	public static JSONOrderedObject addColumnNames(JSONOrderedObject columns, JSONOrderedObject newColumns)
	{
		JSONOrderedObject result = (columns == null) ? new JSONOrderedObject() : columns;
		if(newColumns != null)
		{
			for(Object key : newColumns.keySet())
			{
				if(!result.containsKey(key))
				{
					result.put(key, newColumns.get(key));
				}
			}
		}
		return result;
	}

	/**
	 * Flattens nested objects into one level with dotted keys made from parentKeys, for example
	 * {"city": "X"} under ["address"] gives {"address.city": "X"}.
	 */
	public static JSONOrderedObject flattenJson(Object data, List<String> parentKeys, JSONOrderedObject result)
	{
		if(result == null)
		{
			result = new JSONOrderedObject();
		}
		Map<String, Object> object = (Map<String, Object>) data;
		for(Map.Entry<String, Object> field : object.entrySet())
		{
			List<String> keys = new ArrayList<>(parentKeys);
			keys.add(field.getKey());
			if(field.getValue() instanceof JSONOrderedObject)
			{
				flattenJson(field.getValue(), keys, result);
			}
			else
			{
				result.put(String.join(".", keys), field.getValue());
			}
		}
		return result;
	}
}
