/*
 * Names the ClusterStats table and its twenty-three columns, each as a string constant paired with
 * its position numbered from 1 in declaration order. The class holds constants only, and its
 * private constructor prevents instances.
 */
package com.zoho.dd.sas;

public final class CLUSTERSTATS
{
private CLUSTERSTATS()
{
}
/**
 * The table name is mixed case, while most column names in this class are upper case.
 */
public static final String TABLE= "ClusterStats";
public static final String DBCLUSTERID= "DBCLUSTERID";
public static final int DBCLUSTERID_IDX = 1;
public static final String TOTALDATASPACE= "TOTALDATASPACE";
public static final int TOTALDATASPACE_IDX = 2;
public static final String USEDDATASPACE= "USEDDATASPACE";
public static final int USEDDATASPACE_IDX = 3;
public static final String PROJECTEDDISKUSAGE= "PROJECTEDDISKUSAGE";
public static final int PROJECTEDDISKUSAGE_IDX = 4;
public static final String DISKUSED= "DISKUSED";
public static final int DISKUSED_IDX = 5;
public static final String DATASPACESTATUS= "DATASPACESTATUS";
public static final int DATASPACESTATUS_IDX = 6;
public static final String MAXDATABASE= "MAXDATABASE";
public static final int MAXDATABASE_IDX = 7;
public static final String MAXDICTIONARYMEMORY= "MAXDICTIONARYMEMORY";
public static final int MAXDICTIONARYMEMORY_IDX = 8;
public static final String MAXDATASPACE= "MAXDATASPACE";
public static final int MAXDATASPACE_IDX = 9;
public static final String MAXDSDERIVEDFROM= "MAXDSDERIVEDFROM";
public static final int MAXDSDERIVEDFROM_IDX = 10;
public static final String MAXDSPERSCHEMA= "MAXDSPERSCHEMA";
public static final int MAXDSPERSCHEMA_IDX = 11;
public static final String DSUTILIZATION= "DSUTILIZATION";
public static final int DSUTILIZATION_IDX = 12;
public static final String RATEOFGROWTH= "RATEOFGROWTH";
public static final int RATEOFGROWTH_IDX = 13;
public static final String TOTALDATABASE= "TOTALDATABASE";
public static final int TOTALDATABASE_IDX = 14;
/**
 * The value "MDUCompleted" differs in case from its constant name. Code that matches column names
 * by exact string must use this constant and not an upper-cased spelling.
 */
public static final String MDUCOMPLETED= "MDUCompleted";
public static final int MDUCOMPLETED_IDX = 15;
/**
 * DUCompleted is mixed case as well, and its position 16 follows MDUCompleted at 15.
 */
public static final String DUCOMPLETED= "DUCompleted";
public static final int DUCOMPLETED_IDX = 16;
public static final String DATASIZEPERUSER= "DATASIZEPERUSER";
public static final int DATASIZEPERUSER_IDX = 17;
/**
 * Positions run without gaps, so SCOPE_RESERVED is 18 and the four CAP columns after it take 19
 * through 22.
 */
public static final String SCOPE_RESERVED= "SCOPE_RESERVED";
public static final int SCOPE_RESERVED_IDX = 18;
public static final String CAPMAXDATASPACE= "CAPMAXDATASPACE";
public static final int CAPMAXDATASPACE_IDX = 19;
public static final String CAPMAXDATABASE= "CAPMAXDATABASE";
public static final int CAPMAXDATABASE_IDX = 20;
public static final String CAPEDDSFROMDSPERSCHEMA= "CAPEDDSFROMDSPERSCHEMA";
public static final int CAPEDDSFROMDSPERSCHEMA_IDX = 21;
public static final String CAPMAXDSPERSCHEMA= "CAPMAXDSPERSCHEMA";
public static final int CAPMAXDSPERSCHEMA_IDX = 22;
/**
 * DBDATASIZE is last at 23, so a new column would take 24.
 */
public static final String DBDATASIZE= "DBDATASIZE";
public static final int DBDATASIZE_IDX = 23;
}
