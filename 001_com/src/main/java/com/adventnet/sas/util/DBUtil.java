/*
 * Runs SQL against the database and turns the results into plain Java values, lists and maps, and
 * opens direct JDBC connections to single database nodes for MySQL replication control. Nearly
 * every query helper follows one sequence: take a connection from RelationalAPI, create a
 * Statement, execute the SQL, read columns by 1-based index, then close result set, statement and
 * connection through safeClose in a finally block, so the connection is closed on success and on
 * failure. RS breaks this pattern by handing the open ResultSet to the caller, who must close it.
 * Node connections come from a chain of getConnection overloads that pick the user, password and
 * schema, then build a URL and a ConnectionFactory from configuration; the replication methods use
 * them and pick statement wording from the server version that getDBVersionNumber computes.
 */
package com.adventnet.sas.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sas.ds.SASDSUtil;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.db.DBCluster;
import com.zoho.cp.ConnectionFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static helpers and two nested classes, with no shared mutable state beyond the
 * logger.
 */
public class DBUtil {
  /**
   * Close failures are logged at FINEST, so they stay hidden at default levels; connection
   * failures are logged at SEVERE.
   */
  private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

  /**
   * Returns column resultNo (1-based) of the first row as text, or null when the query yields no
   * rows; later rows are never read. A SQL NULL in that column also gives null, so callers can't
   * tell an empty result from a NULL value.
   */
  public static String getResult(String sql, int resultNo) throws Exception {
    RelationalAPI relApi = RelationalAPI.getInstance();
    Connection connection = relApi.getConnection();
    Statement stmt = null;
    ResultSet result = null;
    try {
      stmt = connection.createStatement();
      result = stmt.executeQuery(sql);
      if (result.next()) {
        return result.getString(resultNo);
      }
      else {
        return null;
      }
    }
    finally {
      safeClose(result, stmt, connection);
    }
  }

  /**
   * Returns null only when there are no rows; otherwise false for SQL NULL, "0" or "false" in any
   * letter case after trimming, and true for anything else. Example: " 0 " and "FALSE" give false,
   * while "1" and "yes" give true.
   */
  public static Boolean getResultAsBoolean(String sql, int resultNo) throws Exception {
    RelationalAPI relApi = RelationalAPI.getInstance();
    Connection connection = relApi.getConnection();
    ResultSet result = null;
    Statement stmt = null;

    try {
      stmt = connection.createStatement();
      result = stmt.executeQuery(sql);
      if (result.next()) {
        // text such as a GridConfiguration value "false" is false too (the MariaDB driver reads only "0" so)
        String value = result.getString(resultNo);
        return value != null && !value.trim().equals("0") && !value.trim().equalsIgnoreCase("false");
      }
      else {
        return null;
      }
    }
    finally {
      safeClose(result, stmt, connection);
    }
  }

  /**
   * Collects column resultNo of every row as a Long, in row order; no rows give an empty list.
   * getLong reports SQL NULL as 0, so a NULL value shows up as 0L rather than being skipped.
   */
  public static List getResultsAsLong(String sql, int resultNo) throws Exception {
    List list = new ArrayList();
    RelationalAPI relApi = RelationalAPI.getInstance();
    Connection connection = relApi.getConnection();
    Statement stmt = null;
    ResultSet result = null;
    try {
      stmt = connection.createStatement();
      result = stmt.executeQuery(sql);
      while (result.next()) {
        long lng = result.getLong(resultNo);
        list.add(new Long(lng));
      }
      return list;
    }
    finally {
      safeClose(result, stmt, connection);
    }
  }

  /**
   * Collects column resultNo of every row as text in row order; SQL NULL values stay in the list
   * as null entries, so the list size equals the row count.
   */
  public static List getResults(String sql, int resultNo) throws Exception {
    List list = new ArrayList();
    RelationalAPI relApi = RelationalAPI.getInstance();
    Connection connection = relApi.getConnection();
    Statement stmt = null;
    ResultSet result = null;
    try {
      stmt = connection.createStatement();
      result = stmt.executeQuery(sql);
      String obj = null;
      while (result.next()) {
        obj = result.getString(resultNo);
        list.add(obj);
      }
      return list;
    }
    finally {
      safeClose(result, stmt, connection);
    }
  }

  /**
   * Only the first row is fetched, so this costs the same whether the query matches one row or
   * many.
   */
  public static boolean hasResult(String sql) throws Exception {
    boolean hasResult = false;
    RelationalAPI relApi = RelationalAPI.getInstance();
    Connection connection = relApi.getConnection();
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      if (rs.next()) {
        hasResult = true;
      }
      else {
        hasResult = false;
      }
    }
    finally {
      safeClose(rs, stmt, connection);
    }
    return hasResult;
  }

  /**
   * Returns the count from Statement.executeUpdate: rows affected, or 0 for statements such as DDL
   * that report none. The statement and connection are closed even when execution throws.
   */
  public static int executeUpdate(String sql) throws Exception {
    RelationalAPI relApi = RelationalAPI.getInstance();
    Connection connection = relApi.getConnection();
    Statement stmt = null;
    try {
      stmt = connection.createStatement();
      return stmt.executeUpdate(sql);
    }
    finally {
      safeClose(null, stmt, connection);
    }
  }

  /**
   * Returns a live cursor on a held connection; the caller must finish with DBUtil.safeClose(RS)
   * or RS.close, or the connection stays open.
   */
  public static RS executeQuery(String sql) throws Exception {
    return new RS(sql);
  }

  /**
   * Keeps the statement and connection next to the public result so that one close call releases
   * all three together.
   */
  public static class RS {

    private Statement       stmt;
    public ResultSet        result;

    /**
     * The field initializer runs before the constructor body, so the connection is already held
     * when createStatement is called; if getting it throws, no RS is built and nothing is left to
     * close.
     */
    private Connection connection = RelationalAPI.getInstance().getConnection();

    private RS(String sql) throws Exception {
      try {
        stmt = connection.createStatement();
        result = stmt.executeQuery(sql);
      }
      catch (Exception excp) {
        // The caller never receives an RS when construction fails, so whatever was opened is
        // closed here before the exception is rethrown.
        close();
        throw excp;
      }
    }

    public void close() throws Exception {
      DBUtil.safeClose(result, stmt, connection);
    }

  }

  /**
   * Reads only column 1 of the first row; no rows give null, while a SQL NULL value gives 0
   * because getLong reports NULL that way.
   */
  public static Long getResultSetAsLong(String sql) throws Exception {
    Connection conn = null;
    Statement stm = null;
    ResultSet rs = null;
    Long id;

    try {
      RelationalAPI relApi = RelationalAPI.getInstance();
      conn = relApi.getConnection();
      stm = conn.createStatement();
      rs = stm.executeQuery(sql);
      if (rs.next()) {
        id = new Long(rs.getLong(1));
      }
      else {
        return null;
      }
    }
    finally {
      safeClose(rs, stm, conn);
    }
    return id;
  }

  /**
   * Turns each row into a list of noofcol strings through String.valueOf, writing SQL NULL as an
   * empty string; the outer list keeps row order and is empty when there are no rows.
   */
  public static List getResultAsList(String sql, int noofcol) throws Exception {
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    List row = new ArrayList();
    try {
      conn = RelationalAPI.getInstance().getConnection();
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        List rowVal = new ArrayList();
        for (int i = 1; i <= noofcol; i++) {
          if (rs.getObject(i) != null) {
            rowVal.add(String.valueOf(rs.getObject(i)));
          }
          else {
            rowVal.add("");
          }
        }
        row.add(rowVal);
      }
    }
    finally {
      safeClose(rs, stmt, conn);
    }
    return row;
  }

  /**
   * Closes in the reverse order of opening: result set, statement, then connection. Each close has
   * its own try so a failure on one still lets the next run, and errors are only logged, never
   * thrown. Any argument may be null, which executeUpdate and the replication methods use for the
   * result set.
   */
  public static void safeClose(ResultSet rs, Statement stm, Connection con) {
    try {
      if (rs != null) {
        rs.close();
      }
    }
    catch (Exception ex) {
      LOGGER.log(Level.FINEST, "", ex);
    }
    try {
      if (stm != null) {
        stm.close();
      }
    }
    catch (Exception ex) {
      LOGGER.log(Level.FINEST, "", ex);
    }
    try {
      if (con != null) {
        con.close();
      }
    }
    catch (Exception ex) {
      LOGGER.log(Level.FINEST, "", ex);
    }
  }

  /**
   * Null-tolerant close for RS; like the three-argument form, it logs failures and never rethrows.
   */
  public static void safeClose(RS dbConnectionWrapper) {
    try {
      if (dbConnectionWrapper != null) {
        dbConnectionWrapper.close();
      }
    }
    catch (Exception e) {
      LOGGER.log(Level.FINEST, "Exception while closing dbConnectionWrapper.", e);
    }
  }

  /**
   * Joins the first no_of_cols columns of every row into one comma-separated string, with rows
   * simply following each other. Example: rows (a,b) and (c,d) with no_of_cols 2 give "a,b,c,d".
   * No rows give the empty string.
   */
  public static String getCSValue(String qry, int no_of_cols) throws Exception {
    String result = "";
    RelationalAPI relapi = RelationalAPI.getInstance();
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      conn = relapi.getConnection();
      stmt = conn.createStatement();
      rs = stmt.executeQuery(qry);
      while (rs.next()) {
        for (int i = 1; i <= no_of_cols; i++) {
          // An empty result means nothing has been written yet, so the first value goes in without
          // a leading comma; in both branches a SQL NULL becomes the text "null".
          if (result.isEmpty()) {
            result = String.valueOf(rs.getString(i));
          }
          else {
            result = result + "," + rs.getString(i);
          }
        }
      }
    }
    finally {
      safeClose(rs, stmt, conn);
    }
    return result;
  }

  /**
   * Maps column 1 of each row to a DataSpace built with column 2 as the total and column 3 as the
   * used amount. When two rows share a key, the later row replaces the earlier one.
   */
  public static Map<Object, DataSpace> getDataSpaceDetails(String sql) throws Exception {
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    Map<Object, DataSpace> result = new HashMap<>();
    try {
      conn = RelationalAPI.getInstance().getConnection();
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        result.put(rs.getObject(1), new DataSpace(rs.getLong(2), rs.getLong(3)));
      }
    }
    finally {
      safeClose(rs, stmt, conn);
    }
    return result;
  }

  /**
   * Maps column 1 to the long in column 2; on duplicate keys the last row wins, and a SQL NULL
   * value is stored as 0.
   */
  public static Map<Object, Long> getClusterVsDataSpace(String sql) throws Exception {
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    Map<Object, Long> clusterVsDataSpaceMap = new HashMap<>();
    try {
      conn = RelationalAPI.getInstance().getConnection();
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        clusterVsDataSpaceMap.put(rs.getObject(1), rs.getLong(2));
      }
    }
    finally {
      safeClose(rs, stmt, conn);
    }
    return clusterVsDataSpaceMap;
  }

  /**
   * All figures are derived once, in the constructor, from a total and a used amount; the fields
   * are public and are not recomputed if changed.
   */
  public static class DataSpace {
    public long freeDS       = 0;
    public long usedDS      = 0;
    public long freePercent = 0;
    public long usedPercent = 0;

    public DataSpace(long totalDS, long usedDS) {
      this.usedDS = usedDS;
      this.freeDS = totalDS - usedDS;
      // With a total of 0 both percentages stay 0, which avoids dividing by zero; freeDS is still
      // computed and becomes -usedDS.
      if (totalDS != 0) {
        // Integer division truncates. Example: total 300 and used 100 give usedPercent 10000/300 =
        // 33, freePercent 67 and freeDS 200.
        this.usedPercent = (usedDS * 100) / totalDS;
        this.freePercent = 100 - usedPercent;
      }
    }

  }

  /**
   * Column 1 becomes the key and column 2 the value, both as text; on duplicate keys the last row
   * wins, and HashMap accepts a null key or value.
   */
  public static Map getResultSetAsMap(String query) throws Exception {
    Connection connection = null;
    ResultSet resultSet = null;
    Statement statement = null;
    Map<String, String> map = new HashMap<String, String>();
    try {
      connection = RelationalAPI.getInstance().getConnection();
      statement = connection.createStatement();
      resultSet = statement.executeQuery(query);
      while (resultSet.next()) {
        map.put(resultSet.getString(1), resultSet.getString(2));
      }
    }
    finally {
      safeClose(resultSet, statement, connection);
    }
    return map;
  }

  /**
   * Same as the two-column form, but keyIdx and valIdx choose the 1-based columns.
   */
  public static Map getResultSetAsMap(String query, int keyIdx, int valIdx) throws Exception {
    Connection connection = null;
    ResultSet resultSet = null;
    Statement statement = null;
    Map<String, String> map = new HashMap<String, String>();
    try {
      connection = RelationalAPI.getInstance().getConnection();
      statement = connection.createStatement();
      resultSet = statement.executeQuery(query);
      while (resultSet.next()) {
        map.put(resultSet.getString(keyIdx), resultSet.getString(valIdx));
      }
    }
    finally {
      safeClose(resultSet, statement, connection);
    }
    return map;
  }

  /**
   * Direct node connection as the root user to the default schema for the type.
   */
  public static Connection getConnection(String type, String nodeIp) throws Exception {
    return DBUtil.getConnection(type, nodeIp, false);
  }

  /**
   * Direct node connection that uses the admin user when one is configured and falls back to root
   * otherwise.
   */
  public static Connection getAdminConnection(String type, String nodeIp) throws Exception {
    return DBUtil.getConnection(type, nodeIp, true);
  }

  /**
   * Uses "root" with the given password; the schema is "sasdb" only for "POSTGRES" and "mysql" for
   * every other type, "PROXYSQL" included.
   */
  public static Connection getConnection(String type, String nodeIp, String rootPassword) throws Exception {
    String dbName = ("POSTGRES".equals(type)) ? "sasdb" : "mysql";
    return DBUtil.getConnection(type, nodeIp, "root", rootPassword, dbName);
  }

  /**
   * Same schema rule as the root-password overload, with the credentials chosen in the
   * four-argument form.
   */
  public static Connection getConnection(String type, String nodeIp, boolean useAdminUser) throws Exception {
    String dbName = ("POSTGRES".equals(type)) ? "sasdb" : "mysql";
    return DBUtil.getConnection(type, nodeIp, useAdminUser, dbName);
  }

  public static Connection getAdminConnectionWithSchema(String type, String nodeIp, String dbName) throws Exception {
    return DBUtil.getConnection(type, nodeIp, true, dbName);
  }

  /**
   * Starts with root and the decrypted root password, and switches to the configured admin
   * username and password only when useAdminUser is set and configuration reports an admin user
   * present; otherwise it falls back to root without telling the caller.
   */
  public static Connection getConnection(String type, String nodeIp, boolean useAdminUser, String dbName) throws Exception {
    String user = "root";
    String password = Configuration.decryptAndGet("mysql-root-password");
    if (useAdminUser && Configuration.isDBAdminUserPresent()) {
      user = com.zoho.conf.Configuration.getString("db.db-admin-username");
      password = Configuration.decryptAndGet("db-admin-password");
    }
    return DBUtil.getConnection(type, nodeIp, user, password, dbName);
  }

  /**
   * Every failure is caught, logged at SEVERE and turned into a null return, so callers must check
   * for null, as the replication methods do.
   */
  public static Connection getConnection(String type, String nodeIp, String user, String rootPassword, String dbName)
      throws Exception {
    Connection con = null;
    try {
      String[] driverInfo = DBCluster.getDefaultDriverDetails("PROXYSQL".equals(type) ? "MYSQL" : type);// For ProxySQL
                                                                                                           // type, fetch
                                                                                                           // details of
                                                                                                           // MYSQL
      String url = SASDSUtil.convertURL(driverInfo[0], nodeIp, Configuration.getDatabasePort(type), dbName);
      // When the db.additional.properties setting is non-empty, its text is appended to the URL
      // returned by convertURL, joined with "&".
      if (!"".equals(com.zoho.conf.Configuration.getString("db.additional.properties", ""))) {
        url = url + "&" + com.zoho.conf.Configuration.getString("db.additional.properties");// No I18N
      }
      // Only the exact type "MYSQL" gets these TLS options. "PROXYSQL" borrows the MYSQL driver
      // details above but keeps its own type for the port lookup and for this check.
      if ("MYSQL".equals(type)) {// No I18N
        url += "&useSSL=true&verifyServerCertificate=false&enabledTLSProtocols=TLSv1.2"; // No I18N
      }
      // Index 0 of driverInfo served as the URL pattern; index 1 goes in as the driver name and
      // index 2 as the exception sorter class name.
      Properties dbProps = new Properties();
      dbProps.put("url", url); // No I18N
      dbProps.put("username", user); // No I18N
      dbProps.put("password", rootPassword);// No I18N
      dbProps.put("drivername", driverInfo[1]); // No I18N
      dbProps.put("exceptionsorterclassname", driverInfo[2]); // No I18N
      // The factory class is named by custom.connectioncreator, with a built-in default, and is
      // created through its public no-argument constructor by reflection.
      ConnectionFactory creator = (ConnectionFactory) Class
          .forName(com.zoho.conf.Configuration.getString("custom.connectioncreator", "com.zoho.cp.ConnectionCreator")).newInstance();
      // initialize must receive the properties before createConnection is called, because the
      // factory builds the connection from them.
      creator.initialize(dbProps);
      LOGGER.log(Level.FINE, "DBNAMES URL {0}", new Object[] { url }); // No I18N
      con = creator.createConnection();
      LOGGER.log(Level.FINE, "Connection here {0}", new Object[] { con }); // No I18N
      return con;
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occurred getting DBConnection.", e); // No I18N
    }
    return null;
  }

  /**
   * Pooled connection, the same source the query helpers use; the replication methods fall back to
   * it when no node address is given.
   */
  public static Connection getConnection() throws Exception {
    return RelationalAPI.getInstance().getConnection();
  }

  /**
   * Packs the version as major*10000 + minor*100 + patch. Example: "5.7.30-log" is cut at "-" to
   * "5.7.30", which gives 50730; "8.0" gives 80000, with patch defaulting to 0. Any non-numeric
   * part makes parseInt throw NumberFormatException.
   */
  public static int getDBVersionNumber(Connection con) throws Exception {
    String productVersion = con.getMetaData().getDatabaseProductVersion(); // No I18N: 5.7.30-log, 10.11.19-MariaDB-0
    // MariaDB takes the replication statements of MySQL 5.5, the version it gives MySQL clients (5.5.5-10.11.19-MariaDB)
    String versionString = productVersion.contains("MariaDB") ? "5.5.5" : productVersion.split("-")[0]; // No I18N
    String[] parts = versionString.split("\\."); // No I18N

    int major = Integer.parseInt(parts[0]);
    int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
    int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;

    // Ordering by this number matches version ordering only while minor and patch stay below 100.
    return (major * 10000) + (minor * 100) + patch;
  }

  /**
   * Connects to the node at ip as admin, or uses the pooled connection when ip is null. Only
   * "MYSQL" is handled; other types throw after the connection has been opened, and finally closes
   * it.
   */
  public static void startReplication(String type, String ip) throws Exception {
    Connection con = null;
    Statement st = null;
    try {
      con = (ip != null) ? getAdminConnection(type, ip) : getConnection();
      if (con == null) {
        throw new Exception("Unable to get DB connection for node : " + ip);
      }
      st = con.createStatement();
      String query = "";
      switch (type) {
        case "MYSQL":
          // The replication credentials are read before the version checks, so configuration must
          // hold them even on servers where they are never sent.
          String replUser = Configuration.get(Configuration.DBUser.REPLICATION.getDB_USRN_PROPNAME());
          String replPasswd = Configuration.decryptAndGet(Configuration.DBUser.REPLICATION.getDB_PSWD_PROPNAME());

          query = Configuration.MySQLAdminOperations.START_SLAVE.name;
          // Both checks apply in sequence: at 8.4 or above the new wording is chosen, and at 5.7
          // or above credentials are appended. Example: an 8.0 server gets the old wording with
          // USER and PASSWORD, while a 5.6 server gets the bare old statement.
          if (DBUtil.getDBVersionNumber(con) >= Configuration.MySQLVersion.VERSION_NUM_8_4.version) {
            query = Configuration.MySQLAdminOperations.START_SLAVE_NEW_TERM.name;
          }
          if (DBUtil.getDBVersionNumber(con) >= Configuration.MySQLVersion.VERSION_NUM_5_7.version) {
            query = String.format(query + " USER='%s' PASSWORD='%s'", replUser, replPasswd);
          }
          st.execute(query);

          break;

        case "POSTGRES":
        default:
          throw new Exception("Operation not supported for type : " + type);
      }
    }
    finally {
      safeClose(null, st, con);
    }
  }

  /**
   * Runs against the pooled connection.
   */
  public static void startReplication(String type) throws Exception {
    startReplication(type, null);
  }

  /**
   * Passing true for the admin flag opens the same admin connection as getAdminConnection; unlike
   * start, no credentials are added to the statement.
   */
  public static void stopReplication(String type, String ip) throws Exception {
    Connection con = null;
    Statement st = null;
    try {
      con = (ip != null) ? getConnection(type, ip, true) : getConnection();
      if (con == null) {
        throw new Exception("Unable to get DB connection for node : " + ip);
      }
      st = con.createStatement();
      String query = "";
      switch (type) {
        case "MYSQL":
          query = Configuration.MySQLAdminOperations.STOP_SLAVE.name;
          if (DBUtil.getDBVersionNumber(con) >= Configuration.MySQLVersion.VERSION_NUM_8_4.version) {
            query = Configuration.MySQLAdminOperations.STOP_SLAVE_NEW_TERM.name;
          }
          st.execute(query);
          break;

        case "POSTGRES":
        default:
          throw new Exception("Operation not supported for type : " + type);

      }
    }
    finally {
      safeClose(null, st, con);
    }
  }

  /**
   * Runs against the pooled connection.
   */
  public static void stopReplication(String type) throws Exception {
    stopReplication(type, null);
  }

  /**
   * Reads the first status row into a map keyed by column label; with no row the map stays empty
   * except for the renaming step below. Only "MYSQL" is supported.
   */
  public static Map<String, String> getReplicationStatus(String type, String ip) throws Exception {
    Map<String, String> result = new HashMap<String, String>();
    Connection con = null;
    Statement st = null;
    ResultSet rs = null;
    try {
      con = (ip != null) ? getAdminConnection(type, ip) : getConnection();
      if (con == null) {
        throw new Exception("Unable to get DB connection for node : " + ip);
      }
      st = con.createStatement();
      String query = "";
      switch (type) {
        case "MYSQL":
          boolean isNewTerm = DBUtil.getDBVersionNumber(con) >= Configuration.MySQLVersion.VERSION_NUM_8_4.version;
          query = Configuration.MySQLAdminOperations.SHOW_SLAVE_STATUS.name;
          if (isNewTerm) {
            query = Configuration.MySQLAdminOperations.SHOW_SLAVE_STATUS_NEW_TERM.name;
          }

          rs = st.executeQuery(query);
          if (rs.next()) {

            // Column labels are used as keys, so the map holds whatever names the server reports
            // for the chosen statement.
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
              result.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
            }
          }

          // Copy values reported under the new terminology back to the old key names
          if (isNewTerm) {
            // Each old key receives the value stored under its new-term key, and the new-term keys
            // stay in the map. If the status query returned no row, every old key is added with a
            // null value.
            result.put(Configuration.REPLICATION_STATUS.Slave_IO_State.name, result.get(Configuration.REPLICATION_STATUS.Slave_IO_State_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_Host.name, result.get(Configuration.REPLICATION_STATUS.Master_Host_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_User.name, result.get(Configuration.REPLICATION_STATUS.Master_User_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_Port.name, result.get(Configuration.REPLICATION_STATUS.Master_Port_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_Log_File.name, result.get(Configuration.REPLICATION_STATUS.Master_Log_File_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Read_Master_Log_Pos.name, result.get(Configuration.REPLICATION_STATUS.Read_Master_Log_Pos_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Relay_Master_Log_File.name, result.get(Configuration.REPLICATION_STATUS.Relay_Master_Log_File_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Slave_IO_Running.name, result.get(Configuration.REPLICATION_STATUS.Slave_IO_Running_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Slave_SQL_Running.name, result.get(Configuration.REPLICATION_STATUS.Slave_SQL_Running_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Exec_Master_Log_Pos.name, result.get(Configuration.REPLICATION_STATUS.Exec_Master_Log_Pos_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_SSL_Allowed.name, result.get(Configuration.REPLICATION_STATUS.Master_SSL_Allowed_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_SSL_CA_File.name, result.get(Configuration.REPLICATION_STATUS.Master_SSL_CA_File_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_SSL_CA_Path.name, result.get(Configuration.REPLICATION_STATUS.Master_SSL_CA_Path_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_SSL_Cert.name, result.get(Configuration.REPLICATION_STATUS.Master_SSL_Cert_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_SSL_Cipher.name, result.get(Configuration.REPLICATION_STATUS.Master_SSL_Cipher_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_SSL_Key.name, result.get(Configuration.REPLICATION_STATUS.Master_SSL_Key_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Seconds_Behind_Master.name, result.get(Configuration.REPLICATION_STATUS.Seconds_Behind_Master_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_SSL_Verify_Server_Cert.name, result.get(Configuration.REPLICATION_STATUS.Master_SSL_Verify_Server_Cert_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_Server_Id.name, result.get(Configuration.REPLICATION_STATUS.Master_Server_Id_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_UUID.name, result.get(Configuration.REPLICATION_STATUS.Master_UUID_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_Info_File.name, result.get(Configuration.REPLICATION_STATUS.Master_Info_File_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Slave_SQL_Running_State.name, result.get(Configuration.REPLICATION_STATUS.Slave_SQL_Running_State_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_Retry_Count.name, result.get(Configuration.REPLICATION_STATUS.Master_Retry_Count_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_Bind.name, result.get(Configuration.REPLICATION_STATUS.Master_Bind_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_SSL_Crl.name, result.get(Configuration.REPLICATION_STATUS.Master_SSL_Crl_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_SSL_Crlpath.name, result.get(Configuration.REPLICATION_STATUS.Master_SSL_Crlpath_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_TLS_Version.name, result.get(Configuration.REPLICATION_STATUS.Master_TLS_Version_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Master_Public_Key_Path.name, result.get(Configuration.REPLICATION_STATUS.Master_Public_Key_Path_NEW_TERM.name));
            result.put(Configuration.REPLICATION_STATUS.Get_Master_Public_Key.name, result.get(Configuration.REPLICATION_STATUS.Get_Master_Public_Key_NEW_TERM.name));
          }

          break;

        case "POSTGRES":
        default:
          throw new Exception("Operation not supported for type : " + type);
      }
    }
    finally {
      safeClose(rs, st, con);
    }
    return result;
  }

  /**
   * Runs against the pooled connection.
   */
  public static Map<String, String> getReplicationStatus(String type) throws Exception {
    return getReplicationStatus(type, null);
  }

  /**
   * Returns the first row of the binary log status as label-to-value pairs, or an empty map when
   * there is no row. Unlike getReplicationStatus, no key renaming happens, so on 8.4 or above the
   * keys are the labels of the new-term statement.
   */
  public static Map<String, String> getBinlogPosition(String type, String ip) throws Exception {
    Map<String, String> result = new HashMap<String, String>();
    Connection con = null;
    Statement st = null;
    ResultSet rs = null;
    try {
      con = (ip != null) ? getAdminConnection(type, ip) : getConnection();
      if (con == null) {
        throw new Exception("Unable to get DB connection for node : " + ip);
      }
      st = con.createStatement();
      String query = "";
      switch (type) {
        case "MYSQL":
          boolean isNewTerm = DBUtil.getDBVersionNumber(con) >= Configuration.MySQLVersion.VERSION_NUM_8_4.version;

          query = Configuration.MySQLAdminOperations.SHOW_MASTER_STATUS.name;
          if (isNewTerm) {
            query = Configuration.MySQLAdminOperations.SHOW_MASTER_STATUS_NEW_TERM.name;
          }
          rs = st.executeQuery(query);
          if (rs.next()) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
              result.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
            }
          }
          break;

        case "POSTGRES":
        default:
          throw new Exception("Operation not supported for type : " + type);
      }
    }
    finally {
      safeClose(rs, st, con);
    }
    return result;
  }

  /**
   * Runs against the pooled connection.
   */
  public static Map<String, String> getBinlogPosition(String type) throws Exception {
    return getBinlogPosition(type, null);
  }
}
