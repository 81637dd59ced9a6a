/*
 * Names the DataUpgrade table and its four columns with positions 1 to 4.
 */
package com.zoho.dd.sas;

public final class DATAUPGRADE
{
private DATAUPGRADE()
{
}
public static final String TABLE= "DataUpgrade";
public static final String SUPGID= "SUPGID";
public static final int SUPGID_IDX = 1;
public static final String DATAVERSION= "DATAVERSION";
public static final int DATAVERSION_IDX = 2;
public static final String DBCLUSTERIDS= "DBCLUSTERIDS";
public static final int DBCLUSTERIDS_IDX = 3;
/**
 * ROOT_SUPGID is at 4, after DBCLUSTERIDS, and is not next to SUPGID at 1.
 */
public static final String ROOT_SUPGID= "ROOT_SUPGID";
public static final int ROOT_SUPGID_IDX = 4;
}
