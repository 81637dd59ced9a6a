/*
 * Stand-in for the data-access library's SQLStringAPI (com.zoho.mickey.api), which can't be had.
 */
package com.zoho.mickey.api;

import com.adventnet.ds.query.Range;

/** Pieces of SQL text. */
public class SQLStringAPI {

	private static final SQLStringAPI INSTANCE = new SQLStringAPI();

	public static SQLStringAPI getInstance() {
		return INSTANCE;
	}

	/** The SQL followed by the LIMIT/OFFSET of the range. */
	public String getSQLForSelectWithRange(String sql, Range range) {
		if (range == null || range.getNumberOfObjects() <= 0) {
			return sql;
		}
		String s = sql + " LIMIT " + range.getNumberOfObjects();
		return range.getStartIndex() > 1 ? s + " OFFSET " + (range.getStartIndex() - 1) : s;
	}
}
