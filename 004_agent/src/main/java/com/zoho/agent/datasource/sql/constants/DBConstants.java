/*
 * Holds shared JDBC and CSV constants: metadata column names, the table-type filter, the CSV
 * delimiter and quote, the fetch size and two 60000 timeouts.
 */
package com.zoho.agent.datasource.sql.constants;

public interface DBConstants {

    String DEFAULT_DB_COL_NAME = "TABLE_CAT";
    String SQL_TABLE_NAME = "TABLE_NAME";
    String TABLE = "TABLE";
    String MAX_FILE_SIZE = "MAX_FILE_SIZE";
    String MAX_COLUMN_COUNT = "MAX_COLUMN_COUNT";

    char CONSTDELIM = ',';
    char CONSTQUOTE = '"';
    int DEFAULT_FETCH_SIZE = 1000;
    long QUERY_TIME_OUT = 60 * 1000;
    long FILE_WRITE_TIME_OUT = 60 * 1000;
    
}
