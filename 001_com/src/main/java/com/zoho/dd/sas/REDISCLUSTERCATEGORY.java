/*
 * Names the RedisClusterCategory table and its three columns, ID, CATEGORY and REPLICATION, at
 * positions 1 to 3.
 */
package com.zoho.dd.sas;

public final class REDISCLUSTERCATEGORY
{
private REDISCLUSTERCATEGORY()
{
}
public static final String TABLE= "RedisClusterCategory";
public static final String ID= "ID";
public static final int ID_IDX = 1;
public static final String CATEGORY= "CATEGORY";
public static final int CATEGORY_IDX = 2;
public static final String REPLICATION= "REPLICATION";
public static final int REPLICATION_IDX = 3;
}
