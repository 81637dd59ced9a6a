package com.adventnet.sas.util;

/**
 * The "type" values the statistics servlet answers, beside the ones it names itself.
 */
public class StatisticsProvider {

	public static final String DBCONN = "dbconn";
	public static final String MEMORY = "memory";
	public static final String USERSESSIONS = "usersessions";
	public static final String CLEAR = "clear";
	public static final String USERSCOUNT = "userscount";
	public static final String HTTP_ERROR_DETAILS = "httperrordetails";
	public static final String GMODE = "gmode";
	public static final String GRID_DETAILS = "griddetails";
}
