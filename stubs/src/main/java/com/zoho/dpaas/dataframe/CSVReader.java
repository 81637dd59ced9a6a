// Stand-in for the data-platform batch CSV reader over a storage object. The first line of the
// file is its header: with the header option set, the first batch starts with it; without, it is skipped.
// Each batch holds at most maxRows rows (all rows when unset); the size cap is not applied.
package com.zoho.dpaas.dataframe;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.json.JSONArray;

import com.zoho.dpaas.storage.ZStorage;

import scala.Option;

public class CSVReader {

	private final InputStream in;
	private final ZCsvIO.ZCsvParser parser;
	private final long maxRows;
	private String[] header;

	public CSVReader(ZStorage storage, Option<?> columns, Option<?> headerExists, Option<?> maxRows, Option<?> maxSize) {
		try {
			in = storage.getInputStream(Option.empty());
			parser = ZCsvIO.getParserObject(in, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		this.maxRows = maxRows.isEmpty() ? Long.MAX_VALUE : ((Number) maxRows.get()).longValue();
		String[] first = parser.parseNext();
		if (!headerExists.isEmpty() && Boolean.TRUE.equals(headerExists.get())) {
			header = first;
		}
	}

	public JSONArray getNextBatch() {
		JSONArray batch = new JSONArray();
		if (header != null) {
			batch.put(new JSONArray(header));
			header = null;
		}
		for (String[] row; batch.length() < maxRows && (row = parser.parseNext()) != null;) {
			batch.put(new JSONArray(row));
		}
		return batch;
	}

	public void closeInputStream() {
		try {
			in.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
