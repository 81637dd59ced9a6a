package com.adventnet.sas.ds;

/**
 * Layout shared by the connection trace reports.
 */
public class TraceInfo {

	public static final String NEWLINE = System.lineSeparator();
}
