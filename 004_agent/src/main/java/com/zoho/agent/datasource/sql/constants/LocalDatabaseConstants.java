/*
 * Holds constants for stored local database connections: positional indexes into a connection
 * record with CONNINFO naming each position, database type codes with display labels, query-type
 * and SSH-authentication codes, role names, and the exact exception message texts that
 * connection-error mapping compares against.
 */
package com.zoho.agent.datasource.sql.constants;

import java.util.Arrays;
import java.util.List;

public interface LocalDatabaseConstants {
    
    /**
     * Each *_IDX equals the position of its name in CONNINFO. For example, SSHAUTHTYPE_IDX 14
     * selects "SSHAUTHENTICATIONTYPE" and DATABASEID_IDX 21 selects "DBID" from the 22 entries.
     */
    public static final int CONNECTIONID_IDX = 0;
    public static final int CONNECTIONNAME_IDX = 1;
    public static final int DBTYPE_IDX = 2;
    public static final int HOSTNAME_IDX = 3;
    public static final int INSTANCENAME_IDX = 4;
    public static final int SID_IDX = 5;
    public static final int LOCALDBNAME_IDX = 6;
    public static final int PORT_IDX = 7;
    public static final int DBUSERNAME_IDX = 8;
    public static final int DBPASSWORD_IDX = 9;
    public static final int USESSHTUNNELING_IDX = 10;
    public static final int SSHHOSTNAME_IDX = 11;
    public static final int SSHPORT_IDX = 12;
    public static final int SSHUSERNAME_IDX = 13;
    public static final int SSHAUTHTYPE_IDX = 14;
    public static final int SSHPASSWORD_IDX = 15;
    public static final int USESSL_IDX = 16;
    public static final int CREATEDBY_IDX = 17;
    public static final int MODIFIEDBY_IDX = 18;
    public static final int CREATEDTIME_IDX = 19;
    public static final int MODIFIEDTIME_IDX = 20;
    public static final int DATABASEID_IDX = 21;
    public static final List<String> CONNINFO = Arrays.asList("CONNECTIONID","CONNECTIONNAME","DBTYPE","HOSTNAME","INSTANCENAME","SID","LOCALDBNAME","PORT","DBUSERNAME","DBPASSWORD","USESSHTUNNELING","SSHHOSTNAME","SSHPORT","SSHUSERNAME","SSHAUTHENTICATIONTYPE","SSHPASSWORD","USESSL","CREATEDBY","MODIFIEDBY","CREATEDTIME","MODIFIEDTIME","DBID");
    public static final String LOCALHOST = "localhost";
    public static final int LOCALPORT = 7100;
    /**
     * These codes index DBTYPE_LABEL, so ORACLE (2) maps to "Oracle".
     */
    public static final int MYSQL = 0;
    public static final int SQLSERVER = 1;
    public static final int ORACLE = 2;
    public static final int POSTGRESQL = 3;
    public static final int SYBASE = 4;
    public static final int DB2 = 5;
    public static final List<String> DBTYPE_LABEL = Arrays.asList("MySQL","SQL Server","Oracle","PostgreSQL","Sybase","DB2");
    /**
     * These values share numbers with LOCALDBNAME_IDX, CREATEDBY_IDX, MODIFIEDBY_IDX and
     * CREATEDTIME_IDX, and their names are not entries of CONNINFO.
     */
    public static final int ONPREMISEDBNAME_IDX = 6;
    public static final int ONPREMISEQUERYTYPE_IDX = 17;
    public static final int ONPREMISETBNAME_IDX = 18;
    public static final int ONPREMISECUSTOMQUERY_IDX = 19;
    public static final String ONPREMISEDBNAME = "ONPREMISEDBNAME";
    public static final String ONPREMISEQUERYTYPE = "ONPREMISEQUERYTYPE";
    public static final String ONPREMISETBNAME = "ONPREMISETBNAME";
    public static final String ONPREMISECUSTOMQUERY = "ONPREMISECUSTOMQUERY";
    public static final int NULL_QUERYTYPE = -1;
    public static final int SINGLETABLE_NO = 1;
    public static final int CUSTOMQUERY_NO = 2;
    public static final int SSHAUTH_PASSWORD = 1;
    public static final int SSHAUTH_PUBLICKEY = 2;
    /**
     * This is a boxed Long holding null, so unboxing it to a long throws NullPointerException.
     */
    public static final Long NULL_CONNECTIONID = null;
    public static final long DEFAULT_CONNECTIONID = -10;
    /**
     * The format is day first with a 24-hour clock and seconds.
     */
    public static final String DATEFORMATTOIMPORT = "dd/MM/yyyy HH:mm:ss";
    public static final String ADMIN = "ADMIN";
    public static final String DBOWNER = "DBOWNER";
    public static final String SHARED_USER = "SHARED_USER";
    public static final String DATABASE = "DATABASE";
    public static final String FILELOCATION = "LOCALDATABASE";
    public static final String ONPREMISEDATABASEDATA = "ONPREMISEDATABASEDATA";
    public static final String[] LOCALDB_SCH_CLASS_DETAILS = {"LocalDBScheduleTask","com.adventnet.zoho.db.database.ZDBLocalDBScheduleTask"};
    /**
     * These texts are compared to cause messages with equalsIgnoreCase, so "connection refused"
     * matches but "Connection refused (Connection refused)" does not. SOCKET_TIME_OUT differs from
     * CONNECTION_TIME_OUT, as "connect timed out" and "Connection timed out" are different
     * strings.
     */
    public static final String CONNECTIION_REFUSED = "Connection refused";
    public static final String NO_ROUTE_TO_HOST = "No route to host";
    public static final String CONNECTION_TIME_OUT = "Connection timed out";
    public static final String SOCKET_TIME_OUT = "connect timed out";

}
