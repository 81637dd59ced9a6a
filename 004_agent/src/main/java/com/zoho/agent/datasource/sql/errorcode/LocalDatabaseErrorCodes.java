/*
 * Defines the error codes a local SQL data source task can report. Each constant is a
 * ZRAgentErrorCode built from a number, a name string, a dotted key string and an HTTP status.
 * Task code throws a ZRAgentException carrying one of these, and ExecuteQueryAndUploadCSVTask
 * copies the code's errorMsgKey into its per-table failure JSON. Every entry here uses
 * HttpServletResponse.SC_BAD_REQUEST (400), so this status does not tell one failure from another;
 * the number and key do.
 */
package com.zoho.agent.datasource.sql.errorcode;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;

import javax.servlet.http.HttpServletResponse;

/**
 * Interface fields are implicitly public static final, so any class that implements this interface
 * can name these codes without qualifying them.
 */
public interface LocalDatabaseErrorCodes {
    /**
     * Codes 18001 to 18026 run in sequence with no gaps, so a new code in this group should take
     * 18027 to keep the numbers unique.
     */
    ZRAgentErrorCode CONNECTION_ESTABLISH_ERROR = new ZRAgentErrorCode(18001, "CONNECTION_ESTABLISH_ERROR", "zrpt.databasedataerr.dbconnec.establisherror", HttpServletResponse.SC_BAD_REQUEST);
    /**
     * The SSH codes sit next to DBLOCALHOST_ERROR, and each SSH code has a matching database code
     * (18003 with 18004, 18010 with 18011), so the SSH leg and the database leg of a connection
     * fail with different codes.
     */
    ZRAgentErrorCode SSHTUNNELCONN_ESTABLISH_ERROR = new ZRAgentErrorCode(18002, "SSHTUNNELCONN_ESTABLISH_ERROR", "zrpt.databasedataerr.sshconnec_err", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode SSHLOCALHOST_ERROR = new ZRAgentErrorCode(18003, "SSHLOCALHOST_ERROR", "zrpt.databasedataerr.sshconnec_localhost_err", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode DBLOCALHOST_ERROR = new ZRAgentErrorCode(18004, "DBLOCALHOST_ERROR", "zrpt.databasedataerr.dbconnec_localhost_err", HttpServletResponse.SC_BAD_REQUEST);
    /**
     * These four codes cover query problems rather than connection problems, and their keys all
     * fall under zrpt.databasedataerr.
     */
    ZRAgentErrorCode PARSE_FAILURE = new ZRAgentErrorCode(18005, "PARSE_FAILURE", "zrpt.databasedataerr.selectquery.parse_failure", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode QUERY_CANNOT_BE_EXECUTED = new ZRAgentErrorCode(18006, "QUERY_CANNOT_BE_EXECUTED", "zrpt.databasedataerr.selectquery.cant.execute", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode INVALID_SQL = new ZRAgentErrorCode(18007, "INVALID_SQL", "zrpt.databasedataerr.query.invalid_query", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode INVALID_SQL_NOT_ALLOWED = new ZRAgentErrorCode(18008, "INVALID_SQL_NOT_ALLOWED", "zrpt.databasedataerr.query.invalid_selectquery", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode CONN_PARAM_NOT_MATCH = new ZRAgentErrorCode(18009, "CONN_PARAM_NOT_MATCH", "zrpt.databasedataerr.connparam.notmatch", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode UNKNOWN_SSHHOST_ERROR = new ZRAgentErrorCode(18010, "UNKNOWN_SSHHOST_ERROR", "zrpt.databasedataerr.unknownsshhost_err", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode UNKNOWN_DBHOST_ERROR = new ZRAgentErrorCode(18011, "UNKNOWN_DBHOST_ERROR", "zrpt.databasedataerr.unknowndbhost_err", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode CONNECTION_NOT_EXIST = new ZRAgentErrorCode(18012, "CONNECTION_NOT_EXIST", "zrpt.databasedataerr.connection.notexist", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode SELECT_QUERY_EXECUTE_ERROR = new ZRAgentErrorCode(18013, "SELECT_QUERY_EXECUTE_ERROR", "zrpt.databasedataerr.query.executeerror", HttpServletResponse.SC_BAD_REQUEST);
    /**
     * The timeout and data size errors come in pairs, one key with "session" and one with
     * "schedule" in it, so a caller picks the member of the pair that matches how the fetch was
     * started.
     */
    ZRAgentErrorCode DATA_FETCH_SESSION_TIMEOUT_ERROR = new ZRAgentErrorCode(18014, "DATA_FETCH_SESSION_TIMEOUT_ERROR", "zrpt.databasedataerr.data.session.fetch.timeout_err", HttpServletResponse.SC_BAD_REQUEST);//No I18N
    ZRAgentErrorCode DATA_FETCH_SCHEDULE_TIMEOUT_ERROR = new ZRAgentErrorCode(18015, "DATA_FETCH_SCHEDULE_TIMEOUT_ERROR", "zrpt.databasedataerr.data.schedule.fetch.timeout_err", HttpServletResponse.SC_BAD_REQUEST);//No I18N
    ZRAgentErrorCode SELECT_QUERY_TIMEOUT_ERROR = new ZRAgentErrorCode(18016, "SELECT_QUERY_TIMEOUT_ERROR", "zrpt.databasedataerr.query.timeouterror", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode DATA_SIZE_LARGE_SESSION_ERROR = new ZRAgentErrorCode(18017, "DATA_SIZE_LARGE_SESSION_ERROR", "zrpt.databasedataerr.data.session.largeerror", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode DATA_SIZE_LARGE_SCHEDULE_ERROR = new ZRAgentErrorCode(18018, "DATA_SIZE_LARGE_SCHEDULE_ERROR", "zrpt.databasedataerr.data.schedule.largeerror", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode NEW_CONN_SHARED_USER = new ZRAgentErrorCode(18019, "NEW_CONN_SHARED_USER", "zrpt.databasedataerr.newconn.shareduser.notallow", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode DB_TABLE_NOT_PRESENT = new ZRAgentErrorCode(18020, "DB_TABLE_NOT_PRESENT", "zrpt.databasedataerr.database.tables.notpresent", HttpServletResponse.SC_BAD_REQUEST);
    /**
     * Codes 18021 to 18026 use the zrpt.databasedata.connerr key prefix, without "err" after
     * databasedata, and separate driver level connection failures such as refused, timed out or no
     * route to host.
     */
    ZRAgentErrorCode DB_CONN_ERR_CONN_REFUSED = new ZRAgentErrorCode(18021, "DB_CONN_ERR_CONN_REFUSED", "zrpt.databasedata.connerr.connrefused", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode DB_CONN_ERR_ORCL_IOEXP = new ZRAgentErrorCode(18022, "DB_CONN_ERR_ORCL_IOEXP", "zrpt.databasedata.connerr.oracle.ioexception", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode DB_CONN_ERR_SQLSERVER_UNABLEGETINFO = new ZRAgentErrorCode(18023, "DB_CONN_ERR_SQLSERVER_UNABLEGETINFO", "zrpt.databasedata.connerr.sqlserver.unablegetinfo", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode DB_CONN_ERR_NOROUTETOHOST = new ZRAgentErrorCode(18024, "DB_CONN_ERR_NOROUTETOHOST", "zrpt.databasedata.connerr.noroutetohost", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode DB_CONN_ERR_CONN_TIMEOUT = new ZRAgentErrorCode(18025, "DB_CONN_ERR_CONN_TIMEOUT", "zrpt.databasedata.connerr.conntimeout", HttpServletResponse.SC_BAD_REQUEST);
    ZRAgentErrorCode DB_CONN_ERR_SOCK_TIMEOUT = new ZRAgentErrorCode(18026, "DB_CONN_ERR_SOCK_TIMEOUT", "zrpt.databasedata.connerr.socktimeout", HttpServletResponse.SC_BAD_REQUEST);
    /**
     * The name string here is IMPORT_FILE_NUMBER_OF_FIELDS_EXCEEDS_SIZE, longer than the constant
     * name, so a search by the constant name will not find this string. The 72xx numbers form a
     * separate range from the 18xxx codes above.
     */
    ZRAgentErrorCode NUMBER_OF_FIELDS_EXCEEDS_SIZE = new ZRAgentErrorCode(7208, "IMPORT_FILE_NUMBER_OF_FIELDS_EXCEEDS_SIZE", "zrpt.javaerr.import.number_of_fields_exceeds_size", HttpServletResponse.SC_BAD_REQUEST);// No i18n
    //SQL EXCEPTION
    ZRAgentErrorCode INVALID_SQL_DATASOURCE_SELECTED = new ZRAgentErrorCode(7209, "INVALID_SQL_DATASOURCE_SELECTED", "zrop.invalid.sql.datasource", HttpServletResponse.SC_BAD_REQUEST); //No I18N
    /**
     * The key for this code and for FILE_NOT_FOUND use zrop or connerr prefixes, unlike the query
     * codes.
     */
    ZRAgentErrorCode CSV_FILE_GENERATION_ERROR = new ZRAgentErrorCode(7210, "CSV_FILE_GENERATION_ERROR", "zrop.csv.generate.error", HttpServletResponse.SC_BAD_REQUEST); //No I18N
    //FILE EXCEPTION
    ZRAgentErrorCode FILE_NOT_FOUND = new ZRAgentErrorCode(7211, "FILE_NOT_FOUND", "zrpt.databasedata.connerr.file.not.found", HttpServletResponse.SC_BAD_REQUEST); //No I18N
}
