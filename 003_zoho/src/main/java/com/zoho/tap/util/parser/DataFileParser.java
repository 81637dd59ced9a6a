/*
 * Common contract for format parsers: load rows as a JSONArray from a stream or a ZStorage,
 * optionally as a row range with or without a header, or get a BatchReader for incremental
 * reading.
 */
package com.zoho.tap.util.parser;

import com.zoho.dpaas.storage.ZStorage;

import java.io.InputStream;

import org.json.JSONArray;

public interface DataFileParser {

	public JSONArray loadDataAsArray(InputStream in) throws Exception;

	public JSONArray loadDataAsArray(ZStorage dataObj) throws Exception;

	@Deprecated
	public JSONArray loadDataAsArray(InputStream in, int rowNumStart, int rowCount, boolean needsHeader) throws Exception;

	@Deprecated
	public JSONArray loadDataAsArray(ZStorage dataObj, int rowNumStart, int rowCount, boolean needsHeader) throws Exception;
	
	public BatchReader getBatchReaderForZStorage(ZStorage dataObj, boolean hasHeaderRow, long maxRows) throws Exception;
}
