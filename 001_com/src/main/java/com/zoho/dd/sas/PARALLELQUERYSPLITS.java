/*
 * Names the ParallelQuerySplits table and its three columns, ID, TABLENAME and SPLIT, at positions
 * 1 to 3.
 */
package com.zoho.dd.sas;

public final class PARALLELQUERYSPLITS
{
private PARALLELQUERYSPLITS()
{
}
public static final String TABLE= "ParallelQuerySplits";
public static final String ID= "ID";
public static final int ID_IDX = 1;
public static final String TABLENAME= "TABLENAME";
public static final int TABLENAME_IDX = 2;
public static final String SPLIT= "SPLIT";
public static final int SPLIT_IDX = 3;
}
