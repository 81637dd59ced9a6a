/*
 * Names the ClusterLevelComponentConfiguration table and its three columns, whose order ID,
 * CONFIG, VERSION_ID at positions 1 to 3 matches the app-level table.
 */
package com.zoho.dd.sas;

public final class CLUSTERLEVELCOMPONENTCONFIGURATION
{
private CLUSTERLEVELCOMPONENTCONFIGURATION()
{
}
public static final String TABLE= "ClusterLevelComponentConfiguration";
public static final String ID= "ID";
public static final int ID_IDX = 1;
public static final String CONFIG= "CONFIG";
public static final int CONFIG_IDX = 2;
public static final String VERSION_ID= "VERSION_ID";
public static final int VERSION_ID_IDX = 3;
}
