/*
 * Names the OffLineAccountDetails table and its eight columns with positions 1 to 8.
 */
package com.zoho.dd.sas;

public final class OFFLINEACCOUNTDETAILS
{
private OFFLINEACCOUNTDETAILS()
{
}
/**
 * The table name spells OffLine with a capital L, so exact-string lookups must use this constant.
 */
public static final String TABLE= "OffLineAccountDetails";
public static final String DBCOUNT= "DBCOUNT";
public static final int DBCOUNT_IDX = 1;
public static final String DBNAME= "DBNAME";
public static final int DBNAME_IDX = 2;
public static final String BATCHNUMBER= "BATCHNUMBER";
public static final int BATCHNUMBER_IDX = 3;
public static final String ADDRESS= "ADDRESS";
public static final int ADDRESS_IDX = 4;
public static final String SUBSCRIPTIONSCHEMATYPE= "SUBSCRIPTIONSCHEMATYPE";
public static final int SUBSCRIPTIONSCHEMATYPE_IDX = 5;
public static final String STATUS= "STATUS";
public static final int STATUS_IDX = 6;
public static final String GRIDNUMBER= "GRIDNUMBER";
public static final int GRIDNUMBER_IDX = 7;
/**
 * CLUSTERID is last at position 8, after GRIDNUMBER, and is not first as it is in
 * DBClusterConfiguration.
 */
public static final String CLUSTERID= "CLUSTERID";
public static final int CLUSTERID_IDX = 8;
}
