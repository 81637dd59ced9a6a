/*
 * Reads Parquet data from a ZStorage into JSONArrays through ZParquetIO, or batch by batch through
 * an inner reader built on PRAQUETReader; the InputStream overloads return null.
 */
package com.zoho.tap.util.parser;

import com.zoho.dpaas.dataframe.PRAQUETReader;
import com.zoho.dpaas.dataframe.ZParquetIO;
import com.zoho.dpaas.storage.ZStorage;

import java.io.InputStream;

import org.json.JSONArray;

import scala.Option;

public class ParquetParser implements DataFileParser {

		@Override
		public JSONArray loadDataAsArray(InputStream in) throws Exception
		{
			return null;
		}
		
		@Override
		public JSONArray loadDataAsArray(ZStorage dataObj) throws Exception
		{
			// Passes an empty column array, a true header flag and 0 for both range bounds.
			return ZParquetIO.getParsedParquetData(dataObj, new String[0], true, 0, 0);
		}
		
		@Override
		@Deprecated
		public JSONArray loadDataAsArray(InputStream in, int rowNumStart, int rowCount, boolean needsHeader) throws Exception
		{
			return null;
		}
		@Override
		public JSONArray loadDataAsArray(ZStorage dataObj, int rowNumStart, int rowCount, boolean needsHeader) throws Exception
		{
			// The end bound is rowNumStart + rowCount, so a start of 0 and a count of 100 pass 0
			// and 100.
			return ZParquetIO.getParsedParquetData(dataObj, new String[0], needsHeader, rowNumStart, rowNumStart + rowCount);
		}
		
		class ParquetBatchReader extends PRAQUETReader implements BatchReader {

			 ParquetBatchReader( ZStorage dataObj, boolean headerExists, Long maxRows, Long maxSize) {
				// Null limits map to Option.empty(), and all others to Option.apply.
				super(dataObj, Option.empty(), Option.apply(headerExists), maxRows == null ? Option.empty() : Option.apply(maxRows),
						maxSize == null ? Option.empty() : Option.apply(maxSize));
			}

			@Override
			public JSONArray nextBatch() {
				return super.getNextBatch();
			}

			@Override
			public void close() {
				// Closing releases the parser object rather than an input stream, unlike the CSV
				// batch reader.
				super.closeParserObject();

			}
		}

		@Override
		public BatchReader getBatchReaderForZStorage(ZStorage storage, boolean headerExists, long maxRows) {
			return new ParquetBatchReader(storage, headerExists, maxRows, null);
		}
}
