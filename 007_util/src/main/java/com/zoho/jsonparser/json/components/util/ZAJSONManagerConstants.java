package com.zoho.jsonparser.json.components.util;

public interface ZAJSONManagerConstants
{
	/** Rows read before each batch is handed on. */
	long DEFAULT_BATCH_COUNT = 500;

	String META_DATA = "metaData";
	String COLUMN = "column";
	String DATA = "data";
	String DATA_TYPE = "dataType";
}
