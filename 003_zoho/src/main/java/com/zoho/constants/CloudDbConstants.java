/*
 * Holds shared codes for database connections. One group numbers the import source types and
 * another numbers the database engines. After these come error codes and message fragments for
 * connection failures, then placeholder tokens and SQL keyword fragments for building queries. As
 * interface fields, all of them are implicitly public static final, so implementing classes can
 * use them unqualified.
 */
package com.zoho.constants;

import java.util.List;

public interface CloudDbConstants {
	
	/* Cloud DB import types */
	public static final int AMAZONRDS   = 0;
	public static final int REDSHIFT  = 1;
	public static final int AZURE   = 2;
	public static final int OTHERCLOUDDB   = 3;
	public static final int GOOGLECLOUD   = 4;
	public static final int HEROKU   = 5;
	public static final int LOCALDATABASE = 6;
	public static final int OPLOCALDATABASE = 9;
	public static final int LOCALFILE  = 7; 
	public static final int SNOWFLAKE  = 8;
	public static final int AMAZONATHENA =10;
	public static final int GOOGLEBIGQUERY =11;
	public static final int PANOPLY		= 12;
	public static final int RACKSPACE	 = 13;
	public static final int IBMCLOUD = 14;
	public static final int ORACLECLOUD = 15;
	/**
	 * The import-type codes run from 0 to 15, with 28 set apart; 28 is also the value of
	 * JDBC_CONNECTION in the engine group below.
	 */
	public static final int DATABASECONNECTIONUSINGJDBCURL = 28;


	/**
	 * The engine codes are a separate numbering that restarts at 0, so the same int means
	 * different things in the two groups: MYSQL and the first import type are both 0. A code must
	 * be read with its group known. Values here run from 0 to 34, and 10 is unused.
	 */
	public static final int MYSQL   = 0;
	public static final int SQLSERVER   = 1;
	public static final int ORACLE  = 2;
	public static final int POSTGRESQL = 3;
	public static final int MARIADB = 4;
	public static final int AURORAMYSQL   = 5;
	public static final int INFORMIX = 6;;
	public static final int PERVASIVE = 7;
	public static final int SYBASE = 8;
	public static final int SQLSERVERWINDOWSAUTHENTICATION = 9;
	public static final int MONGODB = 11;
	public static final int SNOWFLAKEDB = 12;
	public static final int ATHENADB = 13;
	public static final int BIGQUERY = 14;
	public static final int AZURESQLDATABASE = 15;
	public static final int AZURESQLWAREHOUSE = 16;
	public static final int MEMSQL = 17;
	public static final int HEROKUPOSTGRESQL = 18;
	public static final int DB2 = 19;
	public static final int REDSHIFTDB = 20;
	public static final int AURORAPGSQL = 21;
	public static final int EXASOL = 22;
	public static final int VERTICA = 23;
	public static final int SQLITE = 24;
	public static final int ACTIAN_VECTOR = 25;
	public static final int GREENPLUM = 26;
	public static final int DENODO = 27;
	public static final int JDBC_CONNECTION = 28;
	public static final int PROGRESS_OPENEDGE = 29;
	public static final int HIVE = 30;
	public static final int FIREBIRD = 31;
	public static final int YUGABYTEDB = 32;
	public static final int MICROSOFT_ACCESS = 33;
	public static final int SAP_HANA = 34;
	

	/**
	 * Per-engine error codes for login, missing-database and availability failures, kept as plain
	 * ints. They share the int type with the type codes above but have no relation to them.
	 */
	public static final int SQLSERVER_LOGIN_ERROR = 18456;
	public static final int SQLSERVER_DB_DOES_NOT_EXIST = 4060;
	public static final int SQLSERVER_DB_CURRENTLY_NOT_AVAILABLE = 40613;
	public static final int MYSQL_LOGIN_ERROR = 1045;
	public static final int MYSQL_DB_DOES_NOT_EXIST = 1049;
	public static final int ATHENA_LOGIN_ERROR = 100071;
	public static final int ATHENA_AWSREGION_ERROR = 100131;
	public static final int BIGQUERY_PROJECTID_ERROR = 100004;
	public static final int SNOWFLAKE_LOGIN_ERROR = 200002;
	public static final String CONNECTION_REFUSED = "Connection refused";
	public static final String NO_ROUTE_TO_HOST = "No route to host";
	/**
	 * CONNECTION_TIME_OUT and CLOUDDB_SOCKET_TIME_OUT differ in both wording and capitalisation,
	 * so a text match on one never matches the other.
	 */
	public static final String CONNECTION_TIME_OUT = "Connection timed out";
    public static final String CLOUDDB_SOCKET_TIME_OUT = "connect timed out";
	/**
	 * List.of builds an immutable list that rejects null elements; any attempt to modify it throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> INVALID_GBQ_GRANT = List.of("invalid_grant",
		"Token has been expired or revoked.",
		"reauth related error (invalid_rapt)"
	);

	public static final String SELECT_TABLE_QUERY = "SELECT_TABLE_QUERY";
	public static final String SELECT_TABLE_QUERY_WITH_SCHEMA = "SELECT_TABLE_QUERY_WITH_SCHEMA";
	public static final String COLUMN_NAME = "COLUMN_NAME";
	/**
	 * These angle-bracket tokens are placeholders for query templates. Despite the REGEX suffix
	 * they hold no regex metacharacters, so String.replace and replaceAll treat them alike.
	 */
	public static final String TABLENAMEREGEX = "<TABLENAME>";
	public static final String SCHEMANAMEREGEX = "<SCHEMANAME>";
	public static final String JDBCDATABASENAMEREGEX = "<DATABASENAME>";
	public static final String HOSTNAME_REQUIRED = "HOSTNAME_REQUIRED";
	public static final String COLUMNNAMEREGEX = "<COLUMN_NAME>";
	public static final String COLUMNSNAMEREGEX = "<COLUMNS_NAME>";
	public static final String DATABASENAME = "databasename";
	/**
	 * The keywords carry their own surrounding spaces so they can be concatenated directly between
	 * clauses; for example, "a=1" + AND + "b=2" gives "a=1 AND b=2".
	 */
	public static final String WHERE = " WHERE ";
	public static final String AND = " AND ";
	public static final String OR = " OR ";
}
