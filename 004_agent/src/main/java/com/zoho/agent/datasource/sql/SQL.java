/*
 * Implements a JDBC data source that lists databases and tables and turns SELECT results into a
 * CSV file, a CSV string or a JSON array. Each method that queries the database follows the same
 * order: getConnection opens a connection, the work runs through the shared conn, stmt and rs
 * fields, and closeConnection releases them in a finally block. The driver class, JDBC URL, fetch
 * size, query templates and login details come from the SQLCredential. Protected hooks that return
 * null by default let subclasses supply a catalog URL, a database-listing query and extra
 * connection properties. Connection failures become agent error codes by walking the exception's
 * cause chain.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.datasource.intrface.AbstractDataSource;
import com.zoho.agent.datasource.sql.constants.DBConstants;
import com.zoho.agent.datasource.sql.constants.LocalDatabaseConstants;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.util.CSVUtil;
import com.zoho.agent.datasource.sql.util.CSVWriter;
import com.zoho.agent.datasource.sql.util.SQLUtil;
import com.zoho.agent.datasource.sql.util.SelectQuery;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.logger.ZDBLoggerUtil;

import java.io.File;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQL extends AbstractDataSource {

    /**
     * These three fields are assigned by whichever query method is running and closed by
     * closeConnection when it finishes.
     */
    private Statement stmt = null;
    private ResultSet rs = null;
    private Connection conn = null;
    private SQLCredential sqlCred = null;

    /**
     * Registers the SQL type with the base class and keeps the credential that backs every getter
     * below.
     */
    public SQL(SQLCredential sqlCredential) {
        super(ZROPDSConstants.DsType.SQL);
        sqlCred = sqlCredential;
    }

    /**
     * Connects through getDbJdbcUrl rather than getJdbcUrl, so a subclass can point database
     * listing at a server-level URL.
     */
    @Override
    public final List<String> getDatabases() throws Exception {
        List<String> dbNames = new ArrayList<>();

        try {
            conn = getConnection(getDbJdbcUrl());

            String dbsRetrievalQuery = getDBsretrievalQuery();
            // A subclass that supplies a listing query must also name the result column through
            // getDBColumnName; otherwise the JDBC catalog list is used, whose name column is
            // TABLE_CAT.
            if (dbsRetrievalQuery != null && !dbsRetrievalQuery.isEmpty()) {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(dbsRetrievalQuery);
                while (rs.next()) {
                    dbNames.add(rs.getString(getDBColumnName()));
                }
            } else {
                DatabaseMetaData dbMetaData = conn.getMetaData();
                rs = dbMetaData.getCatalogs();
                while (rs.next()) {
                    dbNames.add(rs.getString(DBConstants.DEFAULT_DB_COL_NAME));
                }
            }
        } catch (ZRAgentException zrex) {
            throw zrex;
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on success and on failure, so the connection is released before the list is
            // returned or the exception propagates.
            closeConnection();
        }

        return dbNames;
    }

    @Override
    public final JSONArray getTables(String databaseName) throws Exception {

        JSONArray tableswithSchemaArr = new JSONArray();

        try {
            conn = getConnection(getJdbcUrl());
            DatabaseMetaData dbMetaData = conn.getMetaData();
            // The schema filter is the upper-cased user name when the credential asks for it, so
            // user "scott" becomes schema "SCOTT"; otherwise null applies no schema filter. Only
            // type TABLE is requested, so views are left out.
            rs = dbMetaData.getTables(null, isDBUserNameRequiredToRetrieveTables() ? getSQLCredential().getUserName().toUpperCase() : null, null, new String[]{DBConstants.TABLE});
            while (rs.next()) {
                JSONObject tablewithSchema = new JSONObject();
                // Each entry is an object with one key, for example {"TBL_NAME":"ORDERS"}.
                tablewithSchema.put("TBL_NAME", rs.getString("TABLE_NAME"));
                tableswithSchemaArr.put(tablewithSchema);
            }
        } catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);

            throw e;
        } finally {
            closeConnection();
        }

        return tableswithSchemaArr;
    }

    @Override
    public CSVWriter writeTableDataIntoCSV(String tableName, String databaseName, File fileObj) throws Exception {
        // The table name is placed into the credential's SELECT template before the shared CSV
        // path runs.
        return writeQueryResultSetIntoCSV(getSelectQueryForTableName(tableName), databaseName, fileObj);
    }

    public final CSVWriter writeQueryResultSetIntoCSV(String query, String databaseName, File fileObj) throws Exception {

        try {
            conn = getConnection(getJdbcUrl());
            executeQuery(query, DBConstants.QUERY_TIME_OUT);

            // The query is bounded by QUERY_TIME_OUT and the write by FILE_WRITE_TIME_OUT. The
            // finally block closes the result set before the caller receives the writer.
            return writeResultSetIntoCSV(fileObj, DBConstants.FILE_WRITE_TIME_OUT);
        } finally {
            closeConnection();
        }
    }

    public final JSONArray writeQueryResultSetIntoJsonArr(String query, String databaseName) throws Exception {

        try {
            conn = getConnection(getJdbcUrl());
            executeQuery(query, DBConstants.QUERY_TIME_OUT);
            // Keys come from column labels, so aliases appear as written. Because JSONObject.put
            // replaces, the last of two columns with the same label wins. A NULL becomes "", so a
            // row (1, NULL) for columns a and b gives {"a":"1","b":""}.
            ResultSetMetaData rsMetaData = rs.getMetaData();
            int colCount = SQLUtil.getColCountFromRS(rs);
            JSONArray jsonArray = new JSONArray();
            // A do-while is used because this rs.next() call has already moved to the first row,
            // which must not be skipped.
            if (rs.next()) {
                do {
                    JSONObject colObject = new JSONObject();
                    for (int i = 1; i <= colCount; i++) {
                        String label = rsMetaData.getColumnLabel(i);
                        colObject.put(label, rs.getString(i) != null ? rs.getString(i) : "");
                    }
                    jsonArray.put(colObject);
                } while (rs.next());
            }else{
                // No rows: emit a single object with empty values so the column labels are still visible
                JSONObject singleColObject = new JSONObject();
                for (int i=1; i<=colCount; i++){
                    singleColObject.put(rsMetaData.getColumnLabel(i), "");
                }
                jsonArray.put(singleColObject);
            }
            return jsonArray;
        } finally {
            closeConnection();
        }
    }

    public final String writeQueryResultSetIntoString(String query) throws Exception {

        try {
            conn = getConnection(getJdbcUrl());
            executeQuery(query, DBConstants.QUERY_TIME_OUT);
            // Returns the whole result as a single String built with the default CSV properties.
            return CSVWriter.createCSVString(rs, CSVUtil.getDefaultProps());
        } finally {
            closeConnection();
        }

    }

    /**
     * The query passes SQLUtil.validateSelectQuery before any statement is created. A driver that
     * rejects setAutoCommit(false) is only logged, so the query still runs. Some drivers, such as
     * PostgreSQL's, honor the fetch size only with autocommit off.
     */
    private final void executeQuery(String query, long queryTimeout) throws Exception {
        SQLUtil.validateSelectQuery(query);
        try {
            conn.setAutoCommit(false);
        } catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
        stmt = conn.createStatement();
        // The fetch size comes from the credential's minimum fetch size unless a subclass
        // overrides getResultSetFetchSize.
        stmt.setFetchSize(getResultSetFetchSize());
        rs = SelectQuery.executeQuery(stmt, query, queryTimeout);
    }

    private final CSVWriter writeResultSetIntoCSV(File fileObj, long fileWriteTimeout) throws Exception {
        try {
            return CSVWriter.createCSV(fileObj, rs, CSVUtil.getDefaultProps(), fileWriteTimeout);
        } catch (ZRAgentException e) {
            // On the schedule-timeout error code, the statement is cancelled so the database stops
            // producing rows. The original error is still rethrown.
            if (DATA_FETCH_SCHEDULE_TIMEOUT_ERROR.equals(e.getZrAgentErrorCode())) {
                stmt.cancel();
            }
            throw e;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * The local conn shadows the field; callers store the result themselves. Loading the driver
     * class by name fails here if the driver is not on the classpath.
     */
    private final Connection getConnection(String jdbcUrl) throws Exception {
        Connection conn = null;
        String driverClassName = getDriverClassName();
        Class.forName(driverClassName);
        try {
            // The login timeout is a DriverManager-wide setting of 30 seconds; a failure to set it
            // is ignored.
            DriverManager.setLoginTimeout(30);

        } catch (Exception e) {
        }

        try {
            conn = DriverManager.getConnection(jdbcUrl, getConnectionProps());
        } catch (SQLException e) {
            // sqlExceptionDuringConnection always throws, so this method either returns a
            // connection or throws.
            sqlExceptionDuringConnection(e);
        }
        return conn;
    }

    /**
     * Closes in reverse order of opening (result set, statement, connection) and swallows any
     * close error so it cannot hide the method's own result or exception.
     */
    private final void closeConnection() {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
        }
    }

    private final Properties getConnectionProps() {
        Properties connectionProps = new Properties();
        // The user is always set, but the password only when it is non-empty. Additional
        // properties are merged last, so a clashing key such as "user" takes the subclass value.
        connectionProps.put("user", getSQLCredential().getUserName());
        if (getSQLCredential().getPassword() != null && !getSQLCredential().getPassword().isEmpty()) {
            connectionProps.put("password", getSQLCredential().getPassword());
        }

        Properties additionalConnectionProps = getAdditionalConnectionProps();
        if (additionalConnectionProps != null && !additionalConnectionProps.isEmpty()) {
            connectionProps.putAll(additionalConnectionProps);
        }
        return connectionProps;
    }

    // Walks the cause chain of a connection failure and maps it to a specific agent error
    private final void sqlExceptionDuringConnection(SQLException sqlEx) {
        // The subclass hook sees the raw exception before any mapping, so it can throw its own
        // error first.
        handleSQLExceptionDuringConnection(sqlEx);
        String errMsg = null;
        Throwable th = sqlEx.getCause();

        // The first recognized cause decides the error. A ConnectException whose message matches
        // neither expected text does not stop the walk, which moves on to deeper causes. For
        // example, SQLException → ConnectException("Connection refused") yields
        // DB_CONN_ERR_CONN_REFUSED with the SQLException's message as the argument.
        while (th != null) {
            errMsg = th.getMessage();
            if (th instanceof UnknownHostException) {
                throw new ZRAgentException(UNKNOWN_DBHOST_ERROR);
            } else if (th instanceof ConnectException) {
                if (errMsg.equalsIgnoreCase(LocalDatabaseConstants.CONNECTIION_REFUSED)) {
                    throw new ZRAgentException(DB_CONN_ERR_CONN_REFUSED, new Object[]{sqlEx.getMessage()}, sqlEx);
                } else if (errMsg.equalsIgnoreCase(LocalDatabaseConstants.CONNECTION_TIME_OUT)) {
                    throw new ZRAgentException(DB_CONN_ERR_CONN_TIMEOUT, new Object[]{sqlEx.getMessage()}, sqlEx);
                }
            } else if (th instanceof NoRouteToHostException) {
                if (errMsg.equalsIgnoreCase(LocalDatabaseConstants.NO_ROUTE_TO_HOST)) {
                    throw new ZRAgentException(DB_CONN_ERR_NOROUTETOHOST, new Object[]{sqlEx.getMessage()}, sqlEx);
                }
            } else if (th instanceof SocketTimeoutException) {
                if (errMsg.equalsIgnoreCase(LocalDatabaseConstants.SOCKET_TIME_OUT)) {
                    throw new ZRAgentException(DB_CONN_ERR_SOCK_TIMEOUT, new Object[]{sqlEx.getMessage()}, sqlEx);
                }
            }

            th = th.getCause();
        }
        // Reached when no cause matches, including when the exception has no cause at all.
        throw new ZRAgentException(CONNECTION_ESTABLISH_ERROR, new Object[]{sqlEx.getMessage()}, sqlEx);
    }

    @Override
    public String getDBType() {

        return sqlCred.getDbtype();
    }

    /**
     * Empty by default; a subclass may override it to inspect or translate driver-specific
     * connection errors.
     */
    protected void handleSQLExceptionDuringConnection(SQLException ex) {
    }

    protected String getDbJdbcUrl() {
        return null;
    }

    protected Properties getAdditionalConnectionProps() {
        return null;
    }

    /**
     * When this returns a non-empty query, getDatabases reads each name from the column named by
     * getDBColumnName.
     */
    protected String getDBsretrievalQuery() {
        return null;
    }

    protected String getDBColumnName() {
        return null;
    }

    protected int getResultSetFetchSize() {

        return sqlCred.getMinFetchSize();
    }

    protected boolean isDBUserNameRequiredToRetrieveTables() {

        return sqlCred.isUserNameRequiredToGetTables();
    }

    @Override
    public String getSelectQueryForTableName(String tableName) {

        // Replaces every literal "<TABLENAME>" in the template as is. For example, "SELECT * FROM
        // <TABLENAME>" with "orders" gives "SELECT * FROM orders".
        return sqlCred.getSelectQuery().replace("<TABLENAME>", tableName);
    }

    protected SQLCredential getSQLCredential() {
        return sqlCred;
    }

    @Override
    public String getSampleSelectQueryForTableName(String tableName) {
        // Fills the sample-query template the same way as the full select template.
        return sqlCred.getSampleQuery().replace("<TABLENAME>", tableName);
    }

    protected String getDriverClassName() {
        return sqlCred.getDriverClassName();
    }

    protected String getJdbcUrl() {
        return sqlCred.getJDBCUrl();
    }
}
