// Stand-in for the data-platform Parquet reader: reading is handed on to parquet-floor (no Hadoop).
package com.zoho.dpaas.dataframe;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;

import com.zoho.dpaas.storage.ZStorage;

import blue.strategic.parquet.Hydrator;
import blue.strategic.parquet.ParquetReader;

public class ZParquetIO {

	static JSONArray header(ZStorage storage) throws IOException {
		JSONArray header = new JSONArray();
		ParquetReader.readMetadata(storage.getLocalFile()).getFileMetaData().getSchema().getFields().forEach(f -> header.put(f.getName()));
		return header;
	}

	/** Each row as its top-level column values in schema order, as text (null stays null). */
	static Stream<String[]> rows(ZStorage storage) throws IOException {
		List<Object> names = header(storage).toList();
		return ParquetReader.streamContent(storage.getLocalFile(), new Hydrator<String[], String[], String[]>() {
			public String[] start() {
				return new String[names.size()];
			}

			public String[] add(String[] row, String[] column, Object value) {
				row[names.indexOf(column[0])] = value == null ? null : String.valueOf(value);
				return row;
			}

			public String[] finish(String[] row) {
				return row;
			}
		});
	}

	/** Rows from rowStart up to rowEnd (exclusive; all rows when rowEnd is not above rowStart), the header row first when needsHeader. */
	public static JSONArray getParsedParquetData(ZStorage storage, String[] columns, boolean needsHeader, int rowStart, int rowEnd) throws IOException {
		JSONArray result = new JSONArray();
		if (needsHeader) {
			result.put(header(storage));
		}
		try (Stream<String[]> rows = rows(storage)) {
			Iterator<String[]> it = rows.iterator();
			for (int i = 0; it.hasNext() && (rowEnd <= rowStart || i < rowEnd); i++) {
				String[] row = it.next();
				if (i >= rowStart) {
					result.put(new JSONArray(row));
				}
			}
		}
		return result;
	}
}
