// Stand-in for the data-platform batch Parquet reader over a storage object (parquet-floor). With the
// header option set, the first batch starts with the column names. Each batch holds at most maxRows
// rows (all rows when unset); the size cap is not applied.
package com.zoho.dpaas.dataframe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.stream.Stream;

import org.json.JSONArray;

import com.zoho.dpaas.storage.ZStorage;

import scala.Option;

public class PRAQUETReader {

	private final Stream<String[]> stream;
	private final Iterator<String[]> rows;
	private final long maxRows;
	private JSONArray header;

	public PRAQUETReader(ZStorage storage, Option<?> columns, Option<?> headerExists, Option<?> maxRows, Option<?> maxSize) {
		try {
			stream = ZParquetIO.rows(storage);
			if (!headerExists.isEmpty() && Boolean.TRUE.equals(headerExists.get())) {
				header = ZParquetIO.header(storage);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		rows = stream.iterator();
		this.maxRows = maxRows.isEmpty() ? Long.MAX_VALUE : ((Number) maxRows.get()).longValue();
	}

	public JSONArray getNextBatch() {
		JSONArray batch = new JSONArray();
		if (header != null) {
			batch.put(header);
			header = null;
		}
		while (batch.length() < maxRows && rows.hasNext()) {
			batch.put(new JSONArray(rows.next()));
		}
		return batch;
	}

	public void closeParserObject() {
		stream.close();
	}
}
