/*
 * Turns CSV data into JSON arrays, either all at once from an InputStream or batch by batch from a
 * ZStorage through an inner reader built on CSVReader. Both stream-based methods parse with
 * multi-line cells and a double-quote escape, and both close the stream they are given.
 */
package com.zoho.tap.util.parser;

import com.zoho.dpaas.dataframe.CSVReader;
import com.zoho.dpaas.dataframe.ZCsvIO;
import com.zoho.dpaas.storage.ZStorage;
import com.zoho.dpaas.util.ZDUtil;

import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import scala.Option;

public class CSVParser implements DataFileParser {

	@Override
	public JSONArray loadDataAsArray(InputStream in) throws Exception
	{
		
		JSONArray toReturn = new JSONArray();
		
		try
		{
			// Each parsed row is a String[] whose cells are copied in order into an inner
			// JSONArray, so a row a,b becomes ["a","b"] inside the outer array.
			List<String[]> rows = ZCsvIO.getParserObject(in, ZDUtil.getMapFromJsonObject(new JSONObject().put("multiLine", "true").put("escape", "\""))).parseAll();
			
			for(String[] cellArray : rows)
			{
				JSONArray cells = new JSONArray();
				
				for(String cellValue : cellArray)
				{
					cells.put(cellValue);
				}
				toReturn.put(cells);
			}
		}
		finally 
		{
			// The stream is closed even when parsing throws, so callers must not reuse it
			// afterwards.
			in.close();
		}
		
		return toReturn;
	}
	
	@Override
	public JSONArray loadDataAsArray(ZStorage dataObj) throws Exception
	{
		return null;
	}
	
	@Override
	@Deprecated
	public JSONArray loadDataAsArray(InputStream in, int rowNumStart, int rowCount, boolean needsHeader) throws Exception
	{
		JSONArray toReturn;
		
		try
		{
			// The end index passed is rowNumStart + rowCount, so a start of 10 and a count of 5
			// pass 10 and 15.
			toReturn = ZCsvIO.getParsedCsvData(in, ZDUtil.getMapFromJsonObject(new JSONObject().put("multiLine", "true").put("escape", "\"")), needsHeader, Option.empty(), rowNumStart, rowNumStart + rowCount);
		}
		finally 
		{
			in.close();
		}
		
		return toReturn;
	}
	@Override
	public JSONArray loadDataAsArray(ZStorage dataObj, int rowNumStart, int rowCount, boolean needsHeader) throws Exception
	{
		return null;
	}

	class CSVBatchReader extends CSVReader implements BatchReader {

		 CSVBatchReader( ZStorage dataObj, boolean headerExists, Long maxRows, Long maxSize) {
			// Nullable Long limits become Option.empty() when null and Option.apply otherwise, to
			// fit the Scala constructor.
			super(dataObj, Option.empty(), Option.apply(headerExists), maxRows == null ? Option.empty() : Option.apply(maxRows),
					maxSize == null ? Option.empty() : Option.apply(maxSize));
		}

		@Override
		public JSONArray nextBatch() {
			return super.getNextBatch();
		}

		@Override
		public void close() {
			super.closeInputStream();

		}
	}

	@Override
	public BatchReader getBatchReaderForZStorage(ZStorage storage, boolean headerExists, long maxRows) {
		// maxRows is boxed and so is always set, while maxSize is always passed as empty.
		return new CSVBatchReader(storage, headerExists, maxRows, null);
	}
}
