// Stand-in for the data-platform CSV reader: parsing is handed on to commons-csv.
// Options read: "escape" (a quote doubled inside a quoted cell when it is the quote itself),
// "multiLine" (quoted cells may span lines; commons-csv always allows it).
package com.zoho.dpaas.dataframe;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;

import scala.Option;

public class ZCsvIO {

	public static class ZCsvParser {
		private final org.apache.commons.csv.CSVParser parser;
		private final Iterator<CSVRecord> records;

		ZCsvParser(Reader reader, Map<String, String> options) throws IOException {
			CSVFormat.Builder format = CSVFormat.DEFAULT.builder();
			String escape = options == null ? null : options.get("escape");
			if (escape != null && !escape.isEmpty() && escape.charAt(0) != '"') {
				format.setEscape(escape.charAt(0));
			}
			parser = format.get().parse(reader);
			records = parser.iterator();
		}

		/** The next row, or null at the end. */
		public String[] parseNext() {
			return records.hasNext() ? records.next().values() : null;
		}

		public List<String[]> parseAll() {
			List<String[]> rows = new ArrayList<>();
			for (String[] row = parseNext(); row != null; row = parseNext()) {
				rows.add(row);
			}
			return rows;
		}

		public void close() {
			try {
				parser.close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static ZCsvParser getParserObject(InputStream in, Map<String, String> options) throws IOException {
		return new ZCsvParser(new InputStreamReader(in, StandardCharsets.UTF_8), options);
	}

	/** Rows from rowStart (0 = first data row) up to rowEnd (exclusive); the header row first when needsHeader. */
	public static JSONArray getParsedCsvData(InputStream in, Map<String, String> options, boolean needsHeader, Option<?> columns, int rowStart, int rowEnd) throws IOException {
		ZCsvParser parser = getParserObject(in, options);
		JSONArray result = new JSONArray();
		String[] header = parser.parseNext();
		if (header != null && needsHeader) {
			result.put(new JSONArray(header));
		}
		int index = 0;
		for (String[] row = parser.parseNext(); row != null && index < rowEnd; row = parser.parseNext(), index++) {
			if (index >= rowStart) {
				result.put(new JSONArray(row));
			}
		}
		return result;
	}
}
