/*
 * Names the SASDataEventsFilter table and its six columns with positions 1 to 6.
 */
package com.zoho.dd.sas;

public final class SASDATAEVENTSFILTER
{
private SASDATAEVENTSFILTER()
{
}
public static final String TABLE= "SASDataEventsFilter";
/**
 * The column name SASDATAEVENTFILTERID uses the singular EVENT, while the table name uses the
 * plural Events, so neither spelling can be derived from the other.
 */
public static final String SASDATAEVENTFILTERID= "SASDATAEVENTFILTERID";
public static final int SASDATAEVENTFILTERID_IDX = 1;
public static final String FILTERNAME= "FILTERNAME";
public static final int FILTERNAME_IDX = 2;
public static final String FILTERTYPE= "FILTERTYPE";
public static final int FILTERTYPE_IDX = 3;
public static final String MODULENAME= "MODULENAME";
public static final int MODULENAME_IDX = 4;
public static final String TABLENAME= "TABLENAME";
public static final int TABLENAME_IDX = 5;
public static final String COMPOSITECRITERIA= "COMPOSITECRITERIA";
public static final int COMPOSITECRITERIA_IDX = 6;
}
