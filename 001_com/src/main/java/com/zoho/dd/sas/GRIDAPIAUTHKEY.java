/*
 * Names the GridApiAuthKey table and its four columns with positions 1 to 4.
 */
package com.zoho.dd.sas;

public final class GRIDAPIAUTHKEY
{
private GRIDAPIAUTHKEY()
{
}
public static final String TABLE= "GridApiAuthKey";
public static final String ID= "ID";
public static final int ID_IDX = 1;
public static final String PUBLIC_KEY= "PUBLIC_KEY";
public static final int PUBLIC_KEY_IDX = 2;
/**
 * BK_PUBLIC_KEY is a separate column at 3, following PUBLIC_KEY at 2, and IS_CACHEABLE comes last.
 */
public static final String BK_PUBLIC_KEY= "BK_PUBLIC_KEY";
public static final int BK_PUBLIC_KEY_IDX = 3;
public static final String IS_CACHEABLE= "IS_CACHEABLE";
public static final int IS_CACHEABLE_IDX = 4;
}
