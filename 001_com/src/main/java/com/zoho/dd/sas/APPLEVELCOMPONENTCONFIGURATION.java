/*
 * Names the AppLevelComponentConfiguration table and its three columns, each a string name paired
 * with a position from 1 to 3.
 */
package com.zoho.dd.sas;

public final class APPLEVELCOMPONENTCONFIGURATION
{
private APPLEVELCOMPONENTCONFIGURATION()
{
}
public static final String TABLE= "AppLevelComponentConfiguration";
public static final String ID= "ID";
public static final int ID_IDX = 1;
public static final String CONFIG= "CONFIG";
public static final int CONFIG_IDX = 2;
public static final String VERSION_ID= "VERSION_ID";
public static final int VERSION_ID_IDX = 3;
}
