package com.zoho.jsonparser.fetcher;

import java.util.List;

/**
 * Receives the rows of one table, one batch at a time.
 */
public interface ZAJsonResultHandler
{
	/**
	 * @param columns the columns asked for, in order
	 * @param data a json-simple JSONArray of rows, each a JSONOrderedObject keyed by those columns
	 */
	void handleData(List<String> columns, Object data) throws Exception;
}
