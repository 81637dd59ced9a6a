/*
 * Collects the tables to fetch, then in execute passes the stream, name, metadata and that list to
 * ZAJSONNormalizerUtil.fetchData with the default batch count. It returns the record count that
 * fetchData reports. Tables must be added before execute, because the list is handed over at that
 * call.
 */
package com.zoho.jsonparser.fetcher;

import com.zoho.jsonparser.json.components.ZAJSONMetaData;
import com.zoho.jsonparser.json.components.util.ZAJSONManagerConstants;
import com.zoho.jsonparser.json.components.util.ZAJSONNormalizerParam;
import com.zoho.jsonparser.json.components.util.ZAJSONNormalizerUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the JSON input once more and hands the rows of every added table to its handler, batch by
 * batch.
 */
public class ZAJSONDataFetcher implements ZAJSONManagerConstants
{
	private final ZAJSONMetaData metaData;
	private final InputStream inputStream;
	private final String jsonName;
	/**
	 * Tables are kept in the order they were added, one entry per call, including duplicates.
	 */
	private final List<DataFetcherTable> tables = new ArrayList<>();

	public ZAJSONDataFetcher(ZAJSONMetaData metaData, InputStream inputStream, String jsonName)
	{
		this.metaData = metaData;
		this.inputStream = inputStream;
		this.jsonName = jsonName;
	}

	public void addTableToFetch(String tableName, List<String> columns, ZAJsonResultHandler handler)
	{
		tables.add(new DataFetcherTable(tableName, columns, handler));
	}

	/**
	 * @return the number of records read
	 */
	public long execute()
	{
		ZAJSONNormalizerParam param = new ZAJSONNormalizerParam();
		param.setInputStream(inputStream);
		param.setJsonName(jsonName);
		param.setMetaData(metaData);
		param.setJsonDataFetchers(tables);
		param.setBatchCount(DEFAULT_BATCH_COUNT);
		// metaOp is false here, so this pass fetches rows and relies on the metaData given to the
		// constructor.
		param.setMetaOp(false);
		return new ZAJSONNormalizerUtil().fetchData(param);
	}
}
