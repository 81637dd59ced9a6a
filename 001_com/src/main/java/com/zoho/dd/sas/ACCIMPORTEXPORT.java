/*
 * Holds the name of the AccImportExport table and, for each of its twelve columns, a string name
 * paired with an int position numbered from 1 in declaration order.
 */
package com.zoho.dd.sas;

public final class ACCIMPORTEXPORT
{
/**
 * The private constructor stops instances from being made, because the class only holds static
 * constants.
 */
private ACCIMPORTEXPORT()
{
}
/**
 * Use this table name together with the column constants below instead of repeating the literals.
 */
public static final String TABLE= "AccImportExport";
public static final String ID= "ID";
public static final int ID_IDX = 1;
public static final String FROMCUSTOMERID= "FROMCUSTOMERID";
public static final int FROMCUSTOMERID_IDX = 2;
public static final String TOCUSTOMERID= "TOCUSTOMERID";
public static final int TOCUSTOMERID_IDX = 3;
public static final String STATUS= "STATUS";
public static final int STATUS_IDX = 4;
public static final String STEP= "STEP";
public static final int STEP_IDX = 5;
public static final String REF_ZAC_ID= "REF_ZAC_ID";
public static final int REF_ZAC_ID_IDX = 6;
public static final String LOGINNAME= "LOGINNAME";
public static final int LOGINNAME_IDX = 7;
public static final String JOBID= "JOBID";
public static final int JOBID_IDX = 8;
public static final String DUMPIP= "DUMPIP";
public static final int DUMPIP_IDX = 9;
public static final String MESSAGE= "MESSAGE";
public static final int MESSAGE_IDX = 10;
public static final String RETRY= "RETRY";
public static final int RETRY_IDX = 11;
/**
 * ADDED_TIME is the last column, so 12 is the highest position here, and a new column would take
 * 13.
 */
public static final String ADDED_TIME= "ADDED_TIME";
public static final int ADDED_TIME_IDX = 12;
}
