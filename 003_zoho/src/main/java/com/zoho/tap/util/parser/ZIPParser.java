/*
 * Implements the DataFileParser contract for ZIP input without reading any argument: every load
 * method and the batch-reader factory return null, so callers get neither rows nor a reader.
 */
package com.zoho.tap.util.parser;

import com.zoho.dpaas.storage.ZStorage;

import java.io.InputStream;

import org.json.JSONArray;

public class ZIPParser implements DataFileParser {
	@Override
	public JSONArray loadDataAsArray(InputStream in) throws Exception
	{
		return null;
	}
	
	@Override
	public JSONArray loadDataAsArray(ZStorage dataObj) throws Exception
	{
		return null;
	}
	
	@Override
	public JSONArray loadDataAsArray(InputStream in, int rowNumStart, int rowCount, boolean needsHeader) throws Exception
	{
		return null;
	}
	@Override
	public JSONArray loadDataAsArray(ZStorage dataObj, int rowNumStart, int rowCount, boolean needsHeader) throws Exception
	{
		return null;
	}
	@Override
	public BatchReader getBatchReaderForZStorage(ZStorage storage, boolean headerExists, long maxRows) throws Exception
	{
		return null;
	}
}
