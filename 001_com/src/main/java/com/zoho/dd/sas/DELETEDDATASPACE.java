/*
 * Names the DeletedDataspace table and its nine columns, each a string name paired with a position
 * from 1 to 9.
 */
package com.zoho.dd.sas;

public final class DELETEDDATASPACE
{
private DELETEDDATASPACE()
{
}
public static final String TABLE= "DeletedDataspace";
public static final String ID= "ID";
public static final int ID_IDX = 1;
public static final String CUSTOMERID= "CUSTOMERID";
public static final int CUSTOMERID_IDX = 2;
public static final String LOGINNAME= "LOGINNAME";
public static final int LOGINNAME_IDX = 3;
public static final String UPDATETIME= "UPDATETIME";
public static final int UPDATETIME_IDX = 4;
public static final String SCHEMANAME= "SCHEMANAME";
public static final int SCHEMANAME_IDX = 5;
/**
 * CLUSTER_IP keeps its underscore in both the constant and the value, unlike CLUSTERIP in
 * ClusterLoadStats, so the two names are not interchangeable.
 */
public static final String CLUSTER_IP= "CLUSTER_IP";
public static final int CLUSTER_IP_IDX = 6;
public static final String CLUSTER_LABEL= "CLUSTER_LABEL";
public static final int CLUSTER_LABEL_IDX = 7;
public static final String UNLINKED_TIME= "UNLINKED_TIME";
public static final int UNLINKED_TIME_IDX = 8;
/**
 * TYPE is the last column, at position 9.
 */
public static final String TYPE= "TYPE";
public static final int TYPE_IDX = 9;
}
