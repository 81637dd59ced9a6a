package com.zoho.jsonparser.json.components.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.zoho.jsonparser.exception.ZAJSONParserException;
import com.zoho.jsonparser.fetcher.DataFetcherTable;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;

public class ZAJSONNormalizerUtil implements ZAJSONManagerConstants
{
	/**
	 * Per-table output keyed by table name. This and the counters below persist across calls on
	 * the same instance.
	 */
	private final HashMap<String, Object> jsonData = new HashMap<>();
	private final List<String> tableList = new ArrayList<>();
	private JSONOrderedObject metaData;
	private long overAllCount = 0;
	private long batchCount = 0;
	
	public long fetchData(ZAJSONNormalizerParam param)
	{
		this.metaData = param.getMetaData().getMetaJSONObject();
		List<DataFetcherTable> jsonDataFetchers = param.getJsonDataFetchers();
		for(DataFetcherTable table : jsonDataFetchers)
		{
			this.tableList.add(table.getTableName());
		}
		return (long) jsonIterator(param);
	}
	
	/**
	 * @param param NormalizerParam object carries the necessary attributes while processing all JSON normalization operation.
	 * @return the processed count; if the operation is only a meta data process, the result of writing the meta data is returned instead.
	 * */
	public Object jsonIterator(ZAJSONNormalizerParam param)
	{
		long count = 0;
		try (JsonReader reader = new JsonReader(new InputStreamReader((param.getInputStream() != null) ? param.getInputStream() : new FileInputStream(param.getFileName()))))
		{
			if(this.metaData == null)
			{
				this.metaData = new JSONOrderedObject();
			}
			JsonToken token = reader.peek();
			switch(token)
			{
				case BEGIN_ARRAY :
					param.setJsonObject(false);
					count = jsonArrayIterator(reader, param, param.getStartCount());
					break;
					
				case BEGIN_OBJECT :
					param.setJsonObject(true);
					// The root object is read once, and two readers over its text make two passes over
					// it. The first pass collects its scalar fields, and the second walks its nested
					// arrays and objects.
					String root = new Gson().getAdapter(JsonElement.class).read(reader).toString();
					try (JsonReader rootReader = new JsonReader(new StringReader(root)); JsonReader tempReader = new JsonReader(new StringReader(root)))
					{
						jsonOrderedAdapterParser(rootReader, tempReader, param);
						// A root object counts as exactly one record after startCount.
						count = param.getStartCount() + 1;
					}
					break;
					
				default :
					break;
			}
			// For a meta operation, the result of writing the metadata replaces the record count.
			if(param.getMetaOp())
			{
				return ZAJSONNormalizerMethods.writeMetaData(this.metaData, this.jsonData, param);
			}
			return count;
		}
		catch(Exception ex)
		{
			// Every failure, including I/O and format errors, is rethrown as
			// ZAJSONParserException.
			throw new ZAJSONParserException("Error occured while parsing the JSON file", ex);
		}
	}
		
	public void jsonOrderedAdapterParser(JsonReader reader, JsonReader tempReader, ZAJSONNormalizerParam param) throws Exception
	{
		reader.beginObject();
		JSONOrderedObject data = new JSONOrderedObject();
		String jsonName = param.getJsonName();
		String key = "";
		while(reader.hasNext())
		{
			key = reader.nextName();
			JsonToken jt = reader.peek();
			// This pass keeps only scalar fields. Nested objects and arrays are skipped here and
			// handled by the second pass.
			if(jt.equals(JsonToken.BEGIN_OBJECT))
			{				
				reader.skipValue();
			}
			else if(jt.equals(JsonToken.BOOLEAN))
			{
				data.put(key, reader.nextBoolean());
			}
			else if(jt.equals(JsonToken.NULL))
			{
				// Null values are stored as an empty string, as in every parser in this class.
				data.put(key, "");
				reader.skipValue();
			}
			else if(jt.equals(JsonToken.NUMBER))
			{
				// Numbers keep their source text, so "1.50" and very long integers reach the
				// output unchanged.
				data.put(key, reader.nextString());
			}
			else if(jt.equals(JsonToken.NAME))
			{
				data.put(key, reader.nextName());
			}
			else if(jt.equals(JsonToken.STRING))
			{
				data.put(key, reader.nextString());
			}
			else if(jt.equals(JsonToken.BEGIN_ARRAY))
			{				
				reader.skipValue();
			}
		}
		reader.endObject();
		tempReader.beginObject();
		long rootStartCount = param.getStartCount();
		JSONOrderedObject keyRelation = new JSONOrderedObject();
		// The root row is keyed by its primary key value if it has one, and otherwise by
		// "<jsonName>_Idx" set to startCount. This is set before the second pass so that child
		// arrays link to it.
		if(data.containsKey(param.getPrimaryKey()))
		{
			keyRelation.put(param.getPrimaryKey(), data.get(param.getPrimaryKey()));
		}
		else
		{
			keyRelation.put(param.getJsonName() + "_Idx", param.getStartCount());
		}
		param.setKeyRelation(keyRelation);
		key = "";
		while(tempReader.hasNext())
		{
			key = param.getJsonName() + "." + tempReader.nextName();
			JsonToken jt = tempReader.peek();
			if(jt.equals(JsonToken.BEGIN_ARRAY))
			{				
				// The name is switched to the dotted path so that this array's rows form their own
				// table. The root name is restored afterwards.
				String tempName = param.getJsonName();
				param.setJsonName(key);
				jsonArrayIterator(tempReader, param, param.getStartCount());
				param.setJsonName(tempName);
			}
			else if(jt.equals(JsonToken.BEGIN_OBJECT))
			{				
				String tempName = param.getJsonName();
				param.setJsonName(key);
				data = jsonInnerIterate(data, tempReader, param.getJsonName(), param);
				param.setJsonName(tempName);
			}
			else
			{
				tempReader.skipValue();
			}
		}
		tempReader.endObject();
		param.setJsonObject(false);
		param.setJsonName(jsonName);
		param.setStartCount(rootStartCount);
		// A root with no scalar fields produces no header row.
		if(data.isEmpty())
		{
			param.setIncludeHeader(Boolean.FALSE);
		}
		jsonFlatter(data, param, 1);
	}
	
	public JSONOrderedObject jsonInnerIterate(JSONOrderedObject data, JsonReader reader, String parentKeyName, ZAJSONNormalizerParam param) throws Exception
	{
		reader.beginObject();
		while(reader.hasNext())
		{
			// Nested object fields are flattened into the parent row with dotted keys, for example
			// "root.address.city".
			String key = parentKeyName + "." + reader.nextName();
			JsonToken jt = reader.peek();
			if(jt.equals(JsonToken.BEGIN_OBJECT))
			{
				data = jsonInnerIterate(data, reader, key, param);
			}
			else if(jt.equals(JsonToken.BOOLEAN))
			{
				data.put(key, reader.nextBoolean());
			}
			else if(jt.equals(JsonToken.NULL))
			{
				data.put(key, "");
				reader.skipValue();
			}
			else if(jt.equals(JsonToken.NUMBER))
			{
				data.put(key, reader.nextString());
			}
			else if(jt.equals(JsonToken.STRING))
			{
				data.put(key, reader.nextString());
			}
			else if(jt.equals(JsonToken.NAME))
			{
				data.put(key, reader.nextName());
			}
			else if(jt.equals(JsonToken.BEGIN_ARRAY))
			{				
				// An array under a nested object becomes a table named by its full dotted path.
				param.setJsonName(key);
				jsonArrayIterator(reader, param, param.getStartCount());
			}
		}
		reader.endObject();
		return data;
	}

	/** This method will parse the json array and process the arrayList operation of normalizer.
	 * @param reader Json file to be pass as reader such that it will be parsed one by one
	 * @param param Param instance carries the necessary attributes for json array normalization operation and holds the processed metadata and generated data.
	 * @param processedCount holds the processed count for json array normalization operation it will keep increment once json file parser iterates.
	 * @return long
	 * @exception Exception
	 * 
	 * */
	public long jsonArrayIterator(JsonReader reader, ZAJSONNormalizerParam param, long processedCount) throws Exception
	{
		long count = 0;
		reader.beginArray();
		// An array whose first element is an array is treated as nested. Its table gets a depth
		// suffix, so "items" at depth 0 becomes "items_1".
		if(reader.peek() == JsonToken.BEGIN_ARRAY)
		{
			ZAJSONNormalizerParam tempParam = new ZAJSONNormalizerParam(param);
			tempParam.setArrayCount(param.getArrayCount() + 1);
			tempParam.setJsonName(param.getJsonName() + "_" + tempParam.getArrayCount());	
			processedCount = jsonArrayIterator(reader, tempParam, processedCount);
			this.batchCount++;
		}
		else
		{
			JSONArray data = new JSONArray();
			while(reader.hasNext())
			{
				// This counts every element seen on this instance, skipped ones included, so
				// checkJsonToProcess decides by absolute position in the file.
				this.overAllCount++;
				if(!ZAJSONNormalizerMethods.checkJsonToProcess(param, this.overAllCount))
				{
					reader.skipValue();
					continue;
				}
				count++;
				if(count <= param.getBatchCount())
				{
					processedCount++;
					data.add(JSONOrderedAdapterIterator(reader));
				}
				if(count == param.getBatchCount())
				{
					this.batchCount++;
					// Every 100,000 batches the parser pauses 1 second, and every 1,000,000
					// batches it pauses 10 seconds. The million check comes first because such a
					// count is also a multiple of 100,000.
					if(this.batchCount % 1000000 == 0)
					{
						Thread.sleep(10000);
					}
					else if(this.batchCount % 100000 == 0)
					{
						Thread.sleep(1000);
					}
					jsonFlatter(data, param, this.batchCount);
					data = new JSONArray();
					count = 0;
					// Moving startCount on by one batch keeps row indexes continuous across
					// flushes. With a batch size of 500, the second batch starts at 500.
					param.setStartCount(param.getStartCount() + param.getBatchCount());
				}
			}
			// Any rows left over after the last full batch are flushed here.
			if(data != null && data.size() > 0)
			{
				this.batchCount++;
				jsonFlatter(data, param, this.batchCount);
			}
		}
		// A following sibling array is processed with the same param, and startCount continues
		// from the rows already processed.
		while(reader.peek() == JsonToken.BEGIN_ARRAY)
		{
			processedCount = jsonArrayIterator(reader, param, processedCount);
			param.setStartCount(processedCount);
			this.batchCount++;
		}
		if(reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NAME || reader.peek() == JsonToken.BOOLEAN || reader.peek() == JsonToken.NUMBER || reader.peek() == JsonToken.NULL)
		{
			JSONArray data = new JSONArray();
			while(reader.hasNext())
			{
				data.add(JSONOrderedAdapterIterator(reader));
			}
			ZAJSONNormalizerParam tempParam = new ZAJSONNormalizerParam(param);
			tempParam.setIncludeHeader(Boolean.FALSE);
			jsonFlatter(data, tempParam, this.batchCount);
		}
		reader.endArray();
		return processedCount;
	}
	
	public Object JSONOrderedAdapterIterator(JsonReader reader) throws Exception
	{
		JsonToken jt = reader.peek();
		if(jt.equals(JsonToken.BOOLEAN))
		{
			return reader.nextBoolean();
		}
		else if(jt.equals(JsonToken.NULL))
		{
			reader.skipValue();
			return "";
		}
		else if(jt.equals(JsonToken.NUMBER))
		{
			return reader.nextString();
		}
		else if(jt.equals(JsonToken.STRING))
		{
			return reader.nextString();
		}
		else if(jt.equals(JsonToken.NAME))
		{
			return reader.nextName();
		}
		// Any token that is not a scalar is read as an object, and the whole element is built in
		// memory.
		return jsonOrderedAdapterParser(reader);
	}
	
	public JSONOrderedObject jsonOrderedAdapterParser(JsonReader reader) throws IOException
	{
		reader.beginObject();
		JSONOrderedObject data = new JSONOrderedObject();
	    while (reader.hasNext())
		{
	    	String key = reader.nextName();
	    	JsonToken jt = reader.peek();
	    	if(jt.equals(JsonToken.BEGIN_OBJECT)) // BEGIN_OBJECT( '{' )
			{				
				data.put(key, jsonOrderedAdapterParser(reader));
			}
			else if(jt.equals(JsonToken.BOOLEAN))
			{
				data.put(key, reader.nextBoolean());
			}
			else if(jt.equals(JsonToken.NULL))
			{
				data.put(key, "");
				reader.skipValue();
			}
			else if(jt.equals(JsonToken.NUMBER))
			{
				data.put(key, reader.nextString());
			}
			else if(jt.equals(JsonToken.STRING))
			{
				data.put(key, reader.nextString());
			}
			else if(jt.equals(JsonToken.NAME))
			{
				data.put(key, reader.nextName());
			}
			else if(jt.equals(JsonToken.BEGIN_ARRAY)) // BEGIN_ARRAY( '[' )
			{				
				data.put(key, JSONArrayParser(reader));
			}
		}
		reader.endObject();
		return data;
	}

	public JSONArray JSONArrayParser(JsonReader reader) throws IOException
    {
		reader.beginArray();
		JSONArray jsonArray = new JSONArray();
		while ((reader.hasNext()))
		{
			JsonToken token = reader.peek();
			if(token == JsonToken.BEGIN_ARRAY)
			{
				jsonArray.add(JSONArrayParser(reader));
			}
			else if(token == JsonToken.BEGIN_OBJECT)
			{
				jsonArray.add(jsonOrderedAdapterParser(reader));
			}
			else if(token.equals(JsonToken.BOOLEAN))
			{
				jsonArray.add(reader.nextBoolean());
			}
			else if(token.equals(JsonToken.NULL))
			{
				jsonArray.add("");
				reader.skipValue();
			}
			else if(token.equals(JsonToken.NUMBER))
			{
				jsonArray.add(reader.nextString());
			}
			else if(token.equals(JsonToken.NAME))
			{
				jsonArray.add(reader.nextName());
			}
			else if(token.equals(JsonToken.STRING))
			{
				jsonArray.add(reader.nextString());
			}
		}
		reader.endArray();
		return jsonArray;
	}

	/**
	 * @param fileData data may be JSONOrderedObject type or JSONArray type
	 * @param param NormalizerParam object carries the necessary attributes for json array normalization operation and holds the processed metadata and generated data.
	 * @param batchCount holds the processed count for json array normalization operation it will keep increment once json file parser iterates to arrived the batch count, so the available data will be written to output file and then memory will be cleared to hold next set.
	 * @exception Exception
	 * 
	 * */
	private void jsonFlatter(Object fileData, ZAJSONNormalizerParam param, long batchCount) throws Exception
	{
		long count = 0;
		JSONOrderedObject keyRelation = new JSONOrderedObject();
		// Each flush seeds the key relation with "<jsonName>_Idx" set to startCount. For arrays,
		// entries from the parent's key relation are then copied over it.
		keyRelation.put(param.getJsonName() + "_Idx", param.getStartCount());
		if(fileData instanceof JSONArray)
		{
			if(param.getKeyRelation() != null)
			{
				JSONOrderedObject keyRel = param.getKeyRelation();
				for(Object key : keyRel.keySet())
				{
					keyRelation.put(key, keyRel.get(key));
				}
			}
			jsonArrayParser(fileData, param.getPrimaryKey(), ++count, param.getJsonName(), keyRelation, null, null, param.getStartCount(), 0, param.getMetaOp(), null);
		}
		else if(fileData instanceof JSONOrderedObject)
		{
			JSONOrderedObject transformedData = jsonOrderedAdapterParser(fileData, param.getPrimaryKey(), 1, param.getStartCount(), keyRelation, param.getJsonName(), null, null, false, true, null, 0, param.getMetaOp(), null);
			JSONOrderedObject output = new JSONOrderedObject();
			output.put("metaData", transformedData.get("keysList"));
			output.put("column", transformedData.get("columns"));
			if(!param.getMetaOp())
			{
				output.put("data", transformedData.get("data"));
			}
			// The flattened root is stored under its name and written by the same call only when
			// the flag checks below allow.
			this.jsonData.put(param.getJsonName(), output);
		}
		// While the root object's second pass runs, isJsonObject is true, so batches from its
		// nested arrays only accumulate in jsonData. They are written together with the root by
		// the call that follows clearing that flag.
		if(!param.getMetaOp() && !param.isJsonObject())
		{
			ZAJSONNormalizerMethods.writeDataToFile(param, jsonData, batchCount);
		}
	}

	/**
	 * @param fileData fileData data may be JSONOrderedObject type or JSONArray type
	 * @param primaryKey key can be passed from user also can be generated by the util if not available, if id passes id attribute is taken as primary key.
	 * @param count holds the processed count for json array parser it increment based on the JSONObject likewise JSONArray.
	 * @param parentKey value appended with array index once the json name is fixed to hold the relation between the parent json structure 
	 * @param keyRelation list of key for to act as key relation between the parent and child,
	 * @param columnName key for the value which has to be process the flatMapping to hold the relation with the parentkey and child key
	 * @param fKeyList list of foreign key if other tables relation exist ,holds the key and value.
	 * @param pIndex index value of parent table
	 * @param nestedArrayCount hold the value if the array is in nested format holds the count of the nested so unique key can be maintained
	 * */
	@SuppressWarnings("unchecked")
	private void jsonArrayParser(Object fileData, String primaryKey, long count, String parentKey, JSONOrderedObject keyRelation, String columnName, JSONOrderedObject fKeyList, long pIndex, long nestedArrayCount, boolean isMetaOp, String parentTableName)
	{
		boolean addData = false;
		JSONArray data = (JSONArray) fileData;
		JSONOrderedObject transformedData = new JSONOrderedObject();
		JSONOrderedObject finalColumnNames = new JSONOrderedObject();
		// Columns already stored for this table are merged with the new ones, so metadata keeps
		// columns seen in earlier batches.
		if(this.jsonData.containsKey(parentKey))
		{
			JSONOrderedObject previousObject = (JSONOrderedObject) this.jsonData.get(parentKey);
			finalColumnNames = (JSONOrderedObject) previousObject.get("column");
		}
		for(int cIndex=0; cIndex<data.size(); cIndex++)
		{
			Object obj = data.get(cIndex);
			if (!(obj instanceof JSONArray))
			{
				long rowIndex;
				long rowCount = count;
				// Only top-level rows (count 1) take consecutive indexes from pIndex, for example
				// 500, 501, 502 when startCount is 500. Deeper rows use their position in their
				// own array.
				if(count == 1)
				{
					rowIndex = pIndex;
					pIndex = rowIndex + 1;
				}
				else
				{
					rowIndex = cIndex;
				}
				transformedData = jsonOrderedAdapterParser(obj, primaryKey, rowCount, rowIndex, keyRelation, parentKey, columnName, fKeyList, false, true, null, nestedArrayCount, isMetaOp, parentTableName);
				data.set(cIndex, transformedData.get("data"));
				if(isMetaOp)
				{
					JSONOrderedObject tempColumnNames = (JSONOrderedObject) transformedData.get("columns");
					finalColumnNames = ZAJSONNormalizerMethods.addColumnNames(finalColumnNames, tempColumnNames);
				}
				addData = true;
			}
			else
			{
				String keyName = (nestedArrayCount == 0) ? parentKey + "_Idx" : parentKey + "_Idx" + "_" + nestedArrayCount;
				// The position in the outer array is recorded only while recursing and removed
				// afterwards, so sibling rows never carry it.
				keyRelation.put(keyName, cIndex);
				nestedArrayCount++;
				jsonArrayParser(obj, primaryKey, ++count, parentKey, keyRelation, columnName, fKeyList, 0, nestedArrayCount, isMetaOp, parentTableName);
				keyRelation.remove(keyName);
				nestedArrayCount--;
			}
		}
		if(addData)
		{
			JSONOrderedObject tableEntry = new JSONOrderedObject();
			JSONArray jsonArray = new JSONArray();
			if(isMetaOp)
			{
				tableEntry.put("metaData", transformedData.get("keysList"));
				tableEntry.put("column", finalColumnNames);
			}
			// Row data is kept only for table names registered from the data fetchers. Any other
			// table gets no entry unless this is a meta operation.
			if(!isMetaOp && this.tableList.contains(parentKey))
			{
				// Rows from an earlier batch of the same table are kept and the new rows are
				// appended to them.
				if(this.jsonData.containsKey(parentKey))
				{
					JSONOrderedObject previousData = (JSONOrderedObject) this.jsonData.get(parentKey);
					Object previousDataValue = previousData.get("data");
					if(previousDataValue instanceof JSONArray)
					{
						jsonArray = (JSONArray) previousDataValue;
						for(Object obj : data)
						{
							jsonArray.add(obj);
						}
					}
					else if(previousDataValue instanceof JSONOrderedObject)
					{
						jsonArray.add(previousDataValue);
						jsonArray.addAll(data);
					}
					tableEntry.put("data", jsonArray);
				}
				else
				{
					tableEntry.put("data", data);
				}
			}
			if(tableEntry != null && !tableEntry.isEmpty())
			{
				this.jsonData.put(parentKey, tableEntry);
			}
		}
	}

	/**
	 * @param fileData data can be a JSONOrderedObject or a single value
	 * @param primaryKey key can be passed from user also can be generated by the util if not available, if id passes id attribute is taken as primary key.
	 * @param count holds the count of the column processed while flatmapping JSONOrderedObject key
	 * @param keyRelation list of key for to act as key relation between the parent and child,
	 * @param parentKey value appended with array index once the json name is fixed to hold the relation between the parent json structure 
	 * @param columnName key for the value which has to be process the flatmapping to hold the relation with the parentkey and child key
	 * @param foreignKeyList list of foreign key if other tables relation exist ,holds the key and value.
	 * @param nestedJSONOrderedAdapter this variable will hold true or false in-terms of the key handling for primitives in json order object for nested json structure
	 * @param addPrimaryKey flag value whether key has to appended or not.
	 * @param previousPrimaryKey holds the parent primary key in-terms of the child key generation when, if child key is not available in the data.
	 * @param nestedArrayCount hold the value if the array is in nested format holds the count of the nested will be incremented so unique key can be maintained.
	 * @param parentTableName hold the root table name which gives the info mapping between table
	 * @return transformedData JSONOrderedObject will be returned which holds the value flatmapping process is used or for metadata column process only, user requested for; null for nested objects.
	 * */
	@SuppressWarnings("unchecked") 
	private JSONOrderedObject jsonOrderedAdapterParser(Object fileData, String primaryKey, long count, long index, JSONOrderedObject keyRelation, String parentKey, String columnName, JSONOrderedObject foreignKeyList, boolean nestedJSONOrderedAdapter, boolean addPrimaryKey, String previousPrimaryKey, long nestedArrayCount, boolean isMetaOp, String parentTableName)
	{
		JSONOrderedObject data = null;
		JSONOrderedObject columns = new JSONOrderedObject();
		JSONOrderedObject keysList = new JSONOrderedObject();
		JSONOrderedObject pkJSONOrderedObject = new JSONOrderedObject();
		JSONOrderedObject transformedData = new JSONOrderedObject();
		String pKey = parentKey + "_Idx";
		if(addPrimaryKey)
		{
			if(nestedArrayCount > 0)
			{
				keyRelation.put(pKey + "_" + nestedArrayCount, index);
			}
			else
			{
				keyRelation.put(pKey, index);
			}
		}
		else
		{
			pKey = primaryKey;
		}
		if(fileData instanceof JSONOrderedObject)
		{
			data = (JSONOrderedObject) fileData;
			List<String> arrayObject = new ArrayList<>();
			Set keys = data.keySet();
			// Only top-level rows that contain the primary key field use its value in place of the
			// generated "_Idx" index.
			if(count == 1 && keys.contains(primaryKey))
			{
				keyRelation.remove(pKey);
				pKey = primaryKey;
				keyRelation.put(pKey, data.get(pKey));
			}
			if(addPrimaryKey)
			{
				pkJSONOrderedObject.put(parentKey, pKey);
			}
			else
			{
				pkJSONOrderedObject.put(parentTableName !=null ? parentTableName : parentKey, primaryKey);
			}
			keysList.put("primaryKey", pkJSONOrderedObject);
			if(foreignKeyList != null)
			{
				keysList.put("foreignKey", foreignKeyList);
			}
			for(String keyName : (Set<String>)keys)
			{
				if(data.get(keyName) instanceof JSONArray)
				{
					// Incrementing count keeps child arrays from being treated as top-level rows.
					// Each child table inherits the parent's foreign keys plus a link to the
					// parent's key.
					count++;
					arrayObject.add(keyName);
					JSONOrderedObject fKey = new JSONOrderedObject();
					if(keysList.containsKey("foreignKey"))
					{
						Set foreignKeys = ((JSONOrderedObject) keysList.get("foreignKey")).keySet();
						for(String fKeyName : (Set<String>)foreignKeys)
						{
							fKey.put(fKeyName, ((JSONOrderedObject)keysList.get("foreignKey")).get(fKeyName));
						}
					}
					if(!addPrimaryKey)
					{
						fKey.put(parentTableName !=null ? parentTableName : parentKey, previousPrimaryKey);
					}
					else if(!fKey.containsKey(parentKey))
					{
						fKey.put(parentKey, pKey);
					}
					jsonArrayParser(data.get(keyName), primaryKey, count, parentKey + "." + keyName, keyRelation, keyName, fKey, index, 0, isMetaOp, addPrimaryKey ? null : parentTableName);
				}
				else if(data.get(keyName) instanceof JSONOrderedObject)
				{
					// A nested object keeps the outermost table name, so arrays found inside it
					// link back to that table.
					if(parentTableName == null)
					{
						parentTableName = parentKey;
					}
	    			jsonOrderedAdapterParser(data.get(keyName), primaryKey, count, index, keyRelation, parentKey + "." + keyName, columnName, foreignKeyList, true, false, pKey, 0, isMetaOp, parentTableName);
				}
			}
			// Array fields are removed after the loop, not inside it, so the key set is not
			// changed while it is being iterated. Once removed, they do not also appear as columns
			// of this row.
			for(String name : arrayObject)
			{
				data.remove(name);
			}
			arrayObject.clear();
		}
		else
		{
			if(data != null)
			{
				data.clear();
			}
			else
			{
				data = new JSONOrderedObject();
			}
			if(columnName == null)
			{
				columnName = parentKey;
			}
			pkJSONOrderedObject.put(parentKey, pKey);
			keysList.put("primaryKey", pkJSONOrderedObject);
			if(foreignKeyList != null)
			{
				keysList.put("foreignKey", foreignKeyList);
			}
			data.put(columnName, fileData);
		}
		if(!nestedJSONOrderedAdapter)
		{
			Set columnKeys = data.keySet();
			JSONOrderedObject dataCopy = new JSONOrderedObject();
			for(String key : (Set<String>)columnKeys)
			{
				if(data.get(key) instanceof JSONOrderedObject)
				{
	    			List<String> parentKeys = new ArrayList<>();
	    			parentKeys.add(key);
					JSONOrderedObject flattened = ZAJSONNormalizerMethods.flattenJson(data.get(key), parentKeys, null);
					Set nestedColumnKeys = flattened.keySet();
					for(String tempName : (Set<String>)nestedColumnKeys)
					{
						JSONOrderedObject colMeta = new JSONOrderedObject();
						colMeta.put("dataType", flattened.get(tempName).getClass().getSimpleName());
						String[] col = pKey.split("_Idx")[0].split(".");
						String temp = null;
						for(int i=1; i<col.length; i++)
						{
							temp += col[i] + ".";
						}
						if(pKey.endsWith("_Idx") && count != 1)
						{
							if(temp != null && !temp.equals("") && fileData instanceof JSONOrderedObject)
							{
								columns.put(temp + tempName, colMeta);
								dataCopy.put(temp + tempName, flattened.get(tempName));
							}
							else
							{
								columns.put(tempName, colMeta);
								dataCopy.put(tempName, flattened.get(tempName));
							}
						}
						else
						{
							columns.put(tempName, colMeta);
							dataCopy.put(tempName, flattened.get(tempName));
						}
					}
				}
				else
				{
					JSONOrderedObject colMeta = new JSONOrderedObject();
					// The data type is the Java class name of the value. Numbers are read as
					// strings, so numeric fields report "String".
					colMeta.put("dataType", data.get(key).getClass().getSimpleName());
					columns.put(key, colMeta);
					String tempKey = key;
					boolean isChanged = false;
					if(keysList.get("foreignKey") != null)
					{
						JSONOrderedObject fkKey = (JSONOrderedObject) keysList.get("foreignKey");
						Set<String> fkKeyList = fkKey.keySet();
						for(String value : fkKeyList)
						{
							String val = String.valueOf(fkKey.get(value));
							// A column whose name equals a foreign key value is prefixed with
							// parentKey. For example, "id" under "root.items" becomes
							// "root.items.id".
							if(val.equals(key))
							{
								key = parentKey + "." + key;
								isChanged = true;
								break;
							}
						}
					}
					if(isChanged)
					{
						columns.put(key, columns.get(tempKey));
						columns.remove(tempKey);
					}
					dataCopy.put(key, data.get(tempKey));
				}
			}
			data.clear();
			data = dataCopy;
			columnKeys = keyRelation.keySet();
			for(String keyName : (Set<String>)columnKeys)
			{
				// Key-relation columns are added only when the row has no field of the same name,
				// so the row's own value wins.
				if(!data.containsKey(keyName))
				{
					data.put(keyName, keyRelation.get(keyName));
					JSONOrderedObject colMeta = new JSONOrderedObject();
					colMeta.put("dataType", keyRelation.get(keyName).getClass().getSimpleName());
					columns.put(keyName, colMeta);
				}
			}
			// The index is removed again so that the next row or sibling sets its own.
			if(nestedArrayCount == 0)
			{
				keyRelation.remove(parentKey + "_Idx");
			}
			else
			{
				keyRelation.remove(parentKey + "_Idx" + "_" + nestedArrayCount);
			}
			// A meta operation returns only keys and columns, and a data operation returns only
			// the row.
			if(!isMetaOp)
			{
				transformedData.put("data", data);
			}
			else
			{
				transformedData.put("keysList", keysList);
				transformedData.put("columns", columns);
			}
			return transformedData;
		}
		// Nested objects return null. Their fields are flattened into the enclosing row by the
		// caller.
		return null;
	}
}
