/*
 * Names the MoveDsCrossGrid table and its nine columns, each paired with a position from 1 to 9.
 */
package com.zoho.dd.sas;

public final class MOVEDSCROSSGRID
{
private MOVEDSCROSSGRID()
{
}
public static final String TABLE= "MoveDsCrossGrid";
/**
 * USERID is column 1, and this table declares no ID column.
 */
public static final String USERID= "USERID";
public static final int USERID_IDX = 1;
public static final String REF_ZAC_ID= "REF_ZAC_ID";
public static final int REF_ZAC_ID_IDX = 2;
public static final String STATUS= "STATUS";
public static final int STATUS_IDX = 3;
public static final String OPS_TYPE= "OPS_TYPE";
public static final int OPS_TYPE_IDX = 4;
/**
 * JOBID and LOGINNAME come in the order 5 then 6 here, the reverse of AccImportExport, where
 * LOGINNAME is 7 and JOBID is 8.
 */
public static final String JOBID= "JOBID";
public static final int JOBID_IDX = 5;
public static final String LOGINNAME= "LOGINNAME";
public static final int LOGINNAME_IDX = 6;
public static final String INPUT= "INPUT";
public static final int INPUT_IDX = 7;
public static final String INFO= "INFO";
public static final int INFO_IDX = 8;
public static final String ADDED_TIME= "ADDED_TIME";
public static final int ADDED_TIME_IDX = 9;
}
