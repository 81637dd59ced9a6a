/*
 * Names the DBClusterConfiguration table, whose three columns CLUSTERID, PROPNAME and PROPVAL take
 * positions 1 to 3.
 */
package com.zoho.dd.sas;

public final class DBCLUSTERCONFIGURATION
{
private DBCLUSTERCONFIGURATION()
{
}
public static final String TABLE= "DBClusterConfiguration";
public static final String CLUSTERID= "CLUSTERID";
public static final int CLUSTERID_IDX = 1;
public static final String PROPNAME= "PROPNAME";
public static final int PROPNAME_IDX = 2;
public static final String PROPVAL= "PROPVAL";
public static final int PROPVAL_IDX = 3;
}
