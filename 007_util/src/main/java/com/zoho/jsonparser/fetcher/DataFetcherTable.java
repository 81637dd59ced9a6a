package com.zoho.jsonparser.fetcher;

import java.util.List;

/**
 * A table to fetch: its name, the columns wanted and the handler that gets its rows.
 */
public class DataFetcherTable
{
	private final String tableName;
	private final List<String> columns;
	private final ZAJsonResultHandler resultHandler;

	public DataFetcherTable(String tableName, List<String> columns, ZAJsonResultHandler resultHandler)
	{
		this.tableName = tableName;
		this.columns = columns;
		this.resultHandler = resultHandler;
	}

	public String getTableName()
	{
		return tableName;
	}

	public List<String> getColumns()
	{
		return columns;
	}

	public ZAJsonResultHandler getResultHandler()
	{
		return resultHandler;
	}
}
