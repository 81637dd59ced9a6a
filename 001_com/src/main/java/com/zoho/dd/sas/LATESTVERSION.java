/*
 * Names the LatestVersion table and its five columns with positions 1 to 5.
 */
package com.zoho.dd.sas;

public final class LATESTVERSION
{
private LATESTVERSION()
{
}
public static final String TABLE= "LatestVersion";
public static final String VERSIONID= "VERSIONID";
public static final int VERSIONID_IDX = 1;
public static final String DATAVERSION= "DATAVERSION";
public static final int DATAVERSION_IDX = 2;
public static final String METADATAVERSION= "METADATAVERSION";
public static final int METADATAVERSION_IDX = 3;
public static final String APPSERVERVERSION= "APPSERVERVERSION";
public static final int APPSERVERVERSION_IDX = 4;
/**
 * DBCLUSTERID is last here at 5, while ClusterStats and ClusterLoadStats put it at 1.
 */
public static final String DBCLUSTERID= "DBCLUSTERID";
public static final int DBCLUSTERID_IDX = 5;
}
