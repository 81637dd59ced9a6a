/*
 * Names the RedisCluster table and its eleven columns, each a string name paired with a position
 * from 1 to 11.
 */
package com.zoho.dd.sas;

public final class REDISCLUSTER
{
private REDISCLUSTER()
{
}
public static final String TABLE= "RedisCluster";
public static final String REDISCLUSTERID= "REDISCLUSTERID";
public static final int REDISCLUSTERID_IDX = 1;
public static final String CLUSTERID= "CLUSTERID";
public static final int CLUSTERID_IDX = 2;
public static final String MASTERID= "MASTERID";
public static final int MASTERID_IDX = 3;
public static final String SLAVEID= "SLAVEID";
public static final int SLAVEID_IDX = 4;
public static final String SECSLAVEID= "SECSLAVEID";
public static final int SECSLAVEID_IDX = 5;
public static final String MAXMEMORY= "MAXMEMORY";
public static final int MAXMEMORY_IDX = 6;
/**
 * CATEGORYID is at 7, between MAXMEMORY and SHARD, and is not grouped with the five ID columns at
 * positions 1 to 5.
 */
public static final String CATEGORYID= "CATEGORYID";
public static final int CATEGORYID_IDX = 7;
public static final String SHARD= "SHARD";
public static final int SHARD_IDX = 8;
/**
 * PORT and TLSPORT are separate columns at 9 and 10, and AUTH follows as the last column at 11.
 */
public static final String PORT= "PORT";
public static final int PORT_IDX = 9;
public static final String TLSPORT= "TLSPORT";
public static final int TLSPORT_IDX = 10;
public static final String AUTH= "AUTH";
public static final int AUTH_IDX = 11;
}
