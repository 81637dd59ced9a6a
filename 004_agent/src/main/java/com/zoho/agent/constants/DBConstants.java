/*
 * Shared keys and numeric codes: the string constants name map or column keys, and the int
 * constants give status and data-fetch codes. Classes that implement the interface can use them
 * unqualified.
 */
package com.zoho.agent.constants;

public interface DBConstants {
	public static final String STATUS = "STATUS";
	/**
	 * Status codes are success 5, uploaded 7 and failure 2; they are not consecutive, so compare
	 * against these names rather than ranges.
	 */
	public static final int SYNCSUCCESS = 5;
	public static final int SYNCUPLOADED = 7;
	public static final int SYNCFAILURE = 2;
	public static final String OBJID = "OBJID";
	public static final String CONNECTORMETADATA = "connectormetadata";
	public static final String MATCHINGCOLS = "MATCHINGCOLS";
	public static final String CONNECTIONID = "CONNECTIONID";
	public static final String DATAFETCHTYPE = "DATAFETCHTYPE";
	/**
	 * Data-fetch modes 1 to 3: one table, a custom query, or several tables.
	 */
	public static final int SINGLE_TABLE = 1;
	public static final int CUSTOM_QUERY = 2;
	public static final int MULTIPLE_TABLE = 3;
	public static final String SCHEDULEIMPORTTYPE = "SCHEDULEIMPORTTYPE";
	public static final String CLOUDSOURCETABLENAME = "CLOUDSOURCETABLENAME";
	public static final String REPORTSTABLENAME = "REPORTSTABLENAME";
	public static final String RESULT = "RESULT";
	public static final String DATEFORMAT = "DATEFORMAT";
	public static final String REASON = "REASON";
	public static final String VALS = "VALS";
	public static final String IMPORTTYPE = "IMPORTTYPE";
	public static final String CANADDNEWCOLUMN = "CANADDNEWCOLUMN";
	public static final String FIRSTROWISFIELDS = "FIRSTROWISFIELDS";
	public static final String DBMODULES = "dbmodules";
	public static final String MODTYPE = "MODTYPE";
	public static final String CSVJSON = "CSVJSON";
	public static final String PREVIEW = "PREVIEW";
	public static final String DBDATASOURCE = "DBDATASOURCE";
	public static final String TABLECONFIG = "TABLECONFIG";
}
