/*
 * Names the InterDCGACAuthKey table and its five columns with positions 1 to 5.
 */
package com.zoho.dd.sas;

public final class INTERDCGACAUTHKEY
{
private INTERDCGACAUTHKEY()
{
}
public static final String TABLE= "InterDCGACAuthKey";
/**
 * The table declares no ID column, and LOCAL_DC_NAME and PEER_DC_NAME take the first two
 * positions, ahead of the three key columns.
 */
public static final String LOCAL_DC_NAME= "LOCAL_DC_NAME";
public static final int LOCAL_DC_NAME_IDX = 1;
public static final String PEER_DC_NAME= "PEER_DC_NAME";
public static final int PEER_DC_NAME_IDX = 2;
public static final String PRIMARY_PRIVATE_KEY= "PRIMARY_PRIVATE_KEY";
public static final int PRIMARY_PRIVATE_KEY_IDX = 3;
public static final String SECONDARY_PRIVATE_KEY= "SECONDARY_PRIVATE_KEY";
public static final int SECONDARY_PRIVATE_KEY_IDX = 4;
public static final String PUBLIC_KEY= "PUBLIC_KEY";
public static final int PUBLIC_KEY_IDX = 5;
}
