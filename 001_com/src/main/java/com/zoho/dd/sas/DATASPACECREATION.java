/*
 * Names the DataspaceCreation table and its eight columns, each paired with a position from 1 to 8
 * in declaration order.
 */
package com.zoho.dd.sas;

public final class DATASPACECREATION
{
private DATASPACECREATION()
{
}
public static final String TABLE= "DataspaceCreation";
public static final String ID= "ID";
public static final int ID_IDX = 1;
public static final String DBMASTERID= "DBMASTERID";
public static final int DBMASTERID_IDX = 2;
public static final String DSCOUNT= "DSCOUNT";
public static final int DSCOUNT_IDX = 3;
public static final String DSPERSCHEMA= "DSPERSCHEMA";
public static final int DSPERSCHEMA_IDX = 4;
public static final String DBTOBECREATED= "DBTOBECREATED";
public static final int DBTOBECREATED_IDX = 5;
public static final String INFO= "INFO";
public static final int INFO_IDX = 6;
public static final String ADDED_TIME= "ADDED_TIME";
public static final int ADDED_TIME_IDX = 7;
/**
 * STATUS comes last here at 8, after ADDED_TIME, whereas AccImportExport puts STATUS at 4. An _IDX
 * value is never valid across tables.
 */
public static final String STATUS= "STATUS";
public static final int STATUS_IDX = 8;
}
