/*
 * Names the CategoryLevelComponentConfiguration table and its four columns, each paired with a
 * position numbered from 1.
 */
package com.zoho.dd.sas;

public final class CATEGORYLEVELCOMPONENTCONFIGURATION
{
private CATEGORYLEVELCOMPONENTCONFIGURATION()
{
}
public static final String TABLE= "CategoryLevelComponentConfiguration";
/**
 * METADATAID takes position 1 here, while the app-level and cluster-level configuration tables put
 * ID first.
 */
public static final String METADATAID= "METADATAID";
public static final int METADATAID_IDX = 1;
public static final String CATEGORY= "CATEGORY";
public static final int CATEGORY_IDX = 2;
public static final String CONFIG= "CONFIG";
public static final int CONFIG_IDX = 3;
public static final String VERSION_ID= "VERSION_ID";
public static final int VERSION_ID_IDX = 4;
}
