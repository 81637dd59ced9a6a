/*
 * Names the ClusterLoadStats table and its five columns with positions 1 to 5.
 */
package com.zoho.dd.sas;

public final class CLUSTERLOADSTATS
{
private CLUSTERLOADSTATS()
{
}
public static final String TABLE= "ClusterLoadStats";
/**
 * DBCLUSTERID is also column 1 of ClusterStats but column 5 of LatestVersion, so each _IDX value
 * holds only for its own table.
 */
public static final String DBCLUSTERID= "DBCLUSTERID";
public static final int DBCLUSTERID_IDX = 1;
public static final String ADDEDDATE= "ADDEDDATE";
public static final int ADDEDDATE_IDX = 2;
public static final String CLUSTERIP= "CLUSTERIP";
public static final int CLUSTERIP_IDX = 3;
public static final String MAXCONNTHRESHOLDREACHED= "MAXCONNTHRESHOLDREACHED";
public static final int MAXCONNTHRESHOLDREACHED_IDX = 4;
public static final String SLOWQUERIESCOUNT= "SLOWQUERIESCOUNT";
public static final int SLOWQUERIESCOUNT_IDX = 5;
}
