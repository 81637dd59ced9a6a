/*
 * Holds shared CSV helpers: default export limits, a factory for the delimiter, quote and comment
 * strategy, and a routine that prints one result-set row as CSV fields, with nulls printed as
 * empty strings and TIMESTAMP and DATE columns in a fixed day-first pattern.
 */
package com.zoho.agent.datasource.sql.util;

import com.zoho.agent.datasource.sql.constants.DBConstants;
import com.zoho.agent.datasource.sql.constants.LocalDatabaseConstants;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import zr.org.apache.commons.csv.CSVPrinter;
import zr.org.apache.commons.csv.CSVStrategy;

public class CSVUtil implements DBConstants,LocalDatabaseConstants, LocalDatabaseErrorCodes {

	 /**
	  * Defaults read by CSVWriter: MAX_FILE_SIZE is in bytes, so 1048576 appears in the size error
	  * as 1048576/(1024*1024) = 1, and MAX_COLUMN_COUNT caps how many columns a result may have.
	  */
	 public final static Map<String, Object> DEFAULT_PROPS = new HashMap<String,Object>();
	   
	    static {
	        DEFAULT_PROPS.put("MAX_FILE_SIZE", 1048576);
	        DEFAULT_PROPS.put("MAX_COLUMN_COUNT" , 100);
	    }

	public CSVUtil() {
		super();
	}

	public static CSVStrategy getCSVStrategy(char constDelim, char constQuote, char constComment){
		return new CSVStrategy(constDelim, constQuote, constComment);
	}	
	
	/**
	 * Writes the current row of the result set, formatting date and timestamp columns.
	 */
	public static void writeRecordInFile(int colCount,Integer[] colTypes,CSVPrinter csvPrinter,ResultSet rs) throws Exception {
		
		for(int i=1;i<=colCount;i++){

			// colTypes is indexed from 1 to match JDBC column numbers, so it needs at least
			// colCount+1 slots, as SQLUtil.getColumnTypesFromRS builds it.
			int type = colTypes[i];

			if(type == Types.VARCHAR) {

				String strData = rs.getString(i);
				csvPrinter.print(strData==null?"":strData);
				
			} else if(type == Types.TIMESTAMP) {

				Timestamp timestamp = rs.getTimestamp(i);
				// SimpleDateFormat is not thread-safe, and a new one is made for each cell; DATE
				// columns below use the same pattern, time fields included.
				DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				String formattedDate = timestamp==null?"":df.format(timestamp);
				csvPrinter.print(formattedDate);
				
			} else if(type == Types.DATE) {

				Date date = rs.getDate(i);
				DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				String formattedDate = date==null?"":df.format(date);
				csvPrinter.print(formattedDate);
				
			}  else {

				Object obj = rs.getObject(i);
				csvPrinter.print(obj==null?"":obj.toString());	
				
			}
		}
	}	
	
	/**
	 * Returns the shared DEFAULT_PROPS map itself rather than a copy, so a caller that edits it
	 * changes the defaults for every later caller.
	 */
	public static Map getDefaultProps() {
		
		return DEFAULT_PROPS;
	}
}
