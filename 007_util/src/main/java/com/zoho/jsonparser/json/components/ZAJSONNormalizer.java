package com.zoho.jsonparser.json.components;

import com.zoho.jsonparser.fetcher.ZAJSONDataFetcher;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;
import com.zoho.jsonparser.json.components.util.ZAJSONNormalizerParam;
import com.zoho.jsonparser.json.components.util.ZAJSONNormalizerUtil;

import java.io.InputStream;

/**
 * Flattens a JSON input named jsonName into a parent table and child tables: first its metadata,
 * then its rows through a data fetcher.
 */
public class ZAJSONNormalizer
{
	private final InputStream inputStream;
	private final String jsonName;

	public ZAJSONNormalizer(InputStream inputStream, String jsonName)
	{
		this.inputStream = inputStream;
		this.jsonName = jsonName;
	}

	/**
	 * Reads the whole input and gathers every table's columns.
	 * @param batchCount records read per batch
	 */
	public ZAJSONMetaData getMetaData(long batchCount)
	{
		ZAJSONNormalizerParam param = new ZAJSONNormalizerParam();
		param.setInputStream(inputStream);
		param.setJsonName(jsonName);
		param.setBatchCount(batchCount);
		param.setMetaOp(true);
		return new ZAJSONMetaData((JSONOrderedObject) new ZAJSONNormalizerUtil().jsonIterator(param));
	}

	/**
	 * @param inputStream the same JSON again, read from its start
	 */
	public ZAJSONDataFetcher getJSONDataFetcher(ZAJSONMetaData metaData, InputStream inputStream)
	{
		return new ZAJSONDataFetcher(metaData, inputStream, jsonName);
	}
}
