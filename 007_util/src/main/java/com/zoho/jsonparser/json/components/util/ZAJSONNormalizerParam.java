/*
 * Carries the input, settings and running state of one normalizer pass in plain fields with
 * accessors. ZAJSONNormalizer.getMetaData fills in the stream, name, batch size and metaOp before
 * handing it to ZAJSONNormalizerUtil, and ZAJSONNormalizerMethods reads startCount and the fetcher
 * list from it while the pass runs.
 */
package com.zoho.jsonparser.json.components.util;

import com.zoho.jsonparser.fetcher.DataFetcherTable;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;
import com.zoho.jsonparser.json.components.ZAJSONMetaData;

import java.io.InputStream;
import java.util.List;

/**
 * The settings and running state of one normalizer pass.
 */
public class ZAJSONNormalizerParam
{
	private InputStream inputStream;
	private String fileName;
	private ZAJSONMetaData metaData;
	/**
	 * Tables that writeDataToFile hands rows to; a table absent from this list gets no rows even
	 * if the input has data for it.
	 */
	private List<DataFetcherTable> jsonDataFetchers;
	/**
	 * checkJsonToProcess keeps only elements whose running count, starting at 1, is above this, so
	 * 0 keeps all and 10 skips the first ten.
	 */
	private long startCount;
	/**
	 * Starts at DEFAULT_BATCH_COUNT (500); ZAJSONNormalizer.getMetaData overwrites it with its own
	 * argument.
	 */
	private long batchCount = ZAJSONManagerConstants.DEFAULT_BATCH_COUNT;
	private String jsonName;
	private JSONOrderedObject keyRelation;
	private String primaryKey;
	/**
	 * Set true by ZAJSONNormalizer.getMetaData for the pass that gathers every table's columns
	 * instead of rows.
	 */
	private boolean metaOp;
	private long arrayCount;
	private boolean jsonObject;
	private Boolean includeHeader = Boolean.TRUE;

	public ZAJSONNormalizerParam()
	{
	}

	/**
	 * The copy is shallow: the stream, metadata, fetcher list and keyRelation object are shared
	 * with the source, so changing the contents of keyRelation shows in both, while the counters
	 * and flags such as arrayCount change independently afterward.
	 */
	public ZAJSONNormalizerParam(ZAJSONNormalizerParam param)
	{
		this.inputStream = param.inputStream;
		this.fileName = param.fileName;
		this.metaData = param.metaData;
		this.jsonDataFetchers = param.jsonDataFetchers;
		this.startCount = param.startCount;
		this.batchCount = param.batchCount;
		this.jsonName = param.jsonName;
		this.keyRelation = param.keyRelation;
		this.primaryKey = param.primaryKey;
		this.metaOp = param.metaOp;
		this.arrayCount = param.arrayCount;
		this.jsonObject = param.jsonObject;
		this.includeHeader = param.includeHeader;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}

	public String getFileName()
	{
		return fileName;
	}

	public ZAJSONMetaData getMetaData()
	{
		return metaData;
	}

	public void setMetaData(ZAJSONMetaData metaData)
	{
		this.metaData = metaData;
	}

	public List<DataFetcherTable> getJsonDataFetchers()
	{
		return jsonDataFetchers;
	}

	public void setJsonDataFetchers(List<DataFetcherTable> jsonDataFetchers)
	{
		this.jsonDataFetchers = jsonDataFetchers;
	}

	public long getStartCount()
	{
		return startCount;
	}

	public void setStartCount(long startCount)
	{
		this.startCount = startCount;
	}

	public long getBatchCount()
	{
		return batchCount;
	}

	public void setBatchCount(long batchCount)
	{
		this.batchCount = batchCount;
	}

	public String getJsonName()
	{
		return jsonName;
	}

	public void setJsonName(String jsonName)
	{
		this.jsonName = jsonName;
	}

	public JSONOrderedObject getKeyRelation()
	{
		return keyRelation;
	}

	public void setKeyRelation(JSONOrderedObject keyRelation)
	{
		this.keyRelation = keyRelation;
	}

	public String getPrimaryKey()
	{
		return primaryKey;
	}

	public boolean getMetaOp()
	{
		return metaOp;
	}

	public void setMetaOp(boolean metaOp)
	{
		this.metaOp = metaOp;
	}

	public long getArrayCount()
	{
		return arrayCount;
	}

	public void setArrayCount(long arrayCount)
	{
		this.arrayCount = arrayCount;
	}

	public boolean isJsonObject()
	{
		return jsonObject;
	}

	public void setJsonObject(boolean jsonObject)
	{
		this.jsonObject = jsonObject;
	}

	public void setIncludeHeader(Boolean includeHeader)
	{
		this.includeHeader = includeHeader;
	}
}
