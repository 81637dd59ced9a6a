/*
 * Holds shared string constants for describing table columns: metadata keys for table, column,
 * nullable, size and decimal-digit values, schema keywords for limits, lengths and formats, three
 * SQL type names, and a set of readable column type labels. As interface fields, every constant is
 * implicitly public, static and final, so implementers and importers can read them without
 * qualification.
 */
package com.zoho.constants.analytics;

import java.util.Collections;
import java.util.List;

public interface AnalyticsTapConstants {

	public static final String ANALYTICS_COLUMNS = "columns";

	public static final String ANALYTICS_TABLE_NAME = "tableName";

	public static final String ANALYTICS_COLUMN_NAME = "columnName";

	public static final String NULLABLE = "nullable";

	public static final String COLUMN_SIZE = "columnSize";

	/**
	 * Collections.singletonList gives an immutable one-element list, so add or remove on it throws
	 * UnsupportedOperationException; a check for whether a column is internal can use contains.
	 */
	public static final List<String> ANALYTICS_INTERNAL_COLUMN_NAMES = Collections.singletonList("__ZDBID");

	public static final String DECIMAL_DIGITS = "decimalDigits";

	/**
	 * The constant name mentions a workspace, but the value it holds is the key "tableCat".
	 */
	public static final String ANALYTICS_WORKSPACE_NAME = "tableCat";

	public static final String SQL_DATA_TYPE = "sql-datatype";

	public static final String MAX_LENGTH = "maxLength";
	
	public static final String VARCHAR_NAME = "character varying";
	
	public static final String DOUBLE_NAME = "double precision";
	
	public static final String BIGINT_NAME = "bigint";
	

	public static final String MINIMUM = "minimum";

	public static final String MAXIMUM = "maximum";

	public static final String DATE_TIME_FORMAT = "date-time";

	public static final String TIMESTAMP_FORMAT = "millis";

	public static final String TEXT = "text";

	public static final String EMAIL = "email";
	
	public static final String SERIAL = "serial";
	
	public static final String TYPE_NAME = "typeName";

	public static final String EXCLUSIVE_MAXIMUM = "exclusiveMaximum";

	public static final String EXCLUSIVE_MINUMUM = "exclusiveMinimum";

	public static final String ANALYTICS_DATE_FORMAT_KEY = "dateFormat";

	/**
	 * From here on the values are display labels with spaces and mixed case, so any comparison
	 * against them has to match that exact text.
	 */
	public static final String PLAIN_TEXT = "Plain Text";

	public static final String MULTILINE_TEXT = "Multi Line Text";

	public static final String POSITIVE_NUMBER = "Positive Number";

	public static final String CURRENCY = "Currency";

	public static final String ANALYTICS_NUMBER = "Number";

	public static final String GEO_COLUMN = "Geo Column";

	public static final String PERCENTAGE = "Percentage";
	
	public static final String LOOKUP_COLUMN = "Lookup Column";
	
	public static final String AUTO_NUMBER = "Auto Number";
	
	public static final String AUTO = "Auto";
	
	public static final String URL = "URL";
	
	public static final String YES_NO = "Yes/No Decision";
	
	public static final String DECIMAL_NUMBER = "Decimal Number";

	public static final String ANALYTICS_DATE = "Date";

	public static final String ANALYTICS_EMAIL = "E-Mail";
}
