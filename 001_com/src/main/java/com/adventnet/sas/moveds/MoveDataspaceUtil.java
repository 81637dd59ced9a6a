/*
 * Helper methods for moving one dataspace between database nodes. Thin JDBC wrappers run SQL and
 * reshape the results into maps, lists, strings or booleans. populateIncludeTable records the user
 * and template tables to move in an include table on the destination, skipping names already
 * recorded. iterateModuleNAddtables and addTables collect table names per module into caller-owned
 * lists. The addCriteria* methods turn those lists into one dump line per table and fill
 * tablesToBeCreated. The write* methods put those names into files that copyFilesToRemote sends to
 * the source node.
 */
package com.adventnet.sas.moveds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.persistence.metadata.util.TemplateMetaHandler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.signup.AccountImportExport;
import com.adventnet.sas.signup.CriteriaProvider;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.DBUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MoveDataspaceUtil {
    
    private static final Logger LOGGER = Logger.getLogger(MoveDataspaceUtil.class.getName());
    /**
     * Removed from the non-template table list at the end of iterateModuleNAddtables.
     * Arrays.asList gives a fixed-size list, so adding to it throws UnsupportedOperationException.
     */
    private static List<String> excludeTables = Arrays.asList("SQGeneration", "SB_Applications", "SARStats", "FeatureDetails", "ISUQueryExecutionTracker");
    /**
     * Used both as the column name read from TableDetails rows and as the placeholder token in the
     * criteria templates. replaceAll treats it as a regex, which matches literally because it has
     * no metacharacters.
     */
    private static final String TABLE_NAME = "TABLE_NAME";

    /**
     * Run the SQL and return the first row as a map of upper-cased column label to value.
     * @param sql
     * @param connection
     * @return map of the first row, empty if there is no row
     * @throws SQLException
     */
    public static Map<String, String> getResultAsMap(String sql, Connection connection) throws SQLException {
        Statement stm = null;
        ResultSet rs = null;
        Map<String, String> map = new HashMap<String, String>();
        try {
            stm = connection.createStatement();
            rs = stm.executeQuery(sql);
            if (rs != null) {
                ResultSetMetaData md = rs.getMetaData();
                // Only the first row is read and later rows are ignored. Two labels that are equal
                // once upper-cased keep the value of the later column.
                if (rs.next()) {
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // A SQL NULL becomes a null value under its key, so the key is present
                        // even though the value is null.
                        map.put(md.getColumnLabel(i).toUpperCase(), rs.getString(i));
                    }
                }
            }
        } finally {
            DBUtil.safeClose(rs, stm, null);
        }
        return map;
    }
    

    /**
     * Get ResultSet As Map
     */
  public static Map getResultSetAsMap(String query,Connection connection,int keyIdx , int valIdx) throws Exception
  {
    ResultSet resultSet = null;
    Statement statement = null;
    Map<String, String> map = new HashMap<String, String>();
    try{
      statement = connection.createStatement();
      resultSet = statement.executeQuery(query);
      // keyIdx and valIdx are 1-based column indexes. If a key repeats, the value from the last
      // row wins. A NULL key column is stored under a null key.
      while(resultSet.next())
      {
       map.put(resultSet.getString(keyIdx),resultSet.getString(valIdx));
          }
    }finally{
      DBUtil.safeClose(resultSet, statement, null);

    }
    return map;
  }

    /**
     * Get Application Details
     */
  public static Map getApplicationDetails(String query,Connection connection,int keyIdx , int valIdx) throws Exception
  {
    ResultSet resultSet = null;
    Statement statement = null;
    Map<String, Long> map = new HashMap<String, Long>();
    try{
      statement = connection.createStatement();
      resultSet = statement.executeQuery(query);
      while(resultSet.next())
      {
       // getLong returns 0 for SQL NULL, so a NULL value is stored as 0L rather than null. As in
       // getResultSetAsMap, a repeated key keeps the value from the last row.
       map.put(resultSet.getString(keyIdx),resultSet.getLong(valIdx));
          }
    }finally{
      DBUtil.safeClose(resultSet, statement, null);

    }
    return map;
  }
  
  
  /**
   *  Executes the select query and return true if any result is present	
   */
    public static boolean hasResult(String sql, Connection connection) throws Exception {
        boolean hasResult=false;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
          stmt = connection.createStatement();
          rs = stmt.executeQuery(sql);
          // Only whether a first row exists is checked; none of its columns are read.
          if (rs.next()) 
          {
            hasResult = true;
          } 
 	        else
          {
            hasResult = false;
          }
        }
        finally
        {
          DBUtil.safeClose(rs, stmt, null);
        }
        return hasResult;
    }
    
    /**
     * Run the update statements in a single transaction and return the total number of affected rows.
     * @param sqlList
     * @param con
     * @return total number of affected rows
     * @throws Exception
     */
    public static int executeUpdate(List<String> sqlList, Connection con) throws Exception {
        Statement st = null;
        int updatedRows  =0;
        try {
            // With auto-commit off, the whole list commits together, and any failure rolls back
            // the statements that already ran.
            con.setAutoCommit(false);
            st = con.createStatement();
            for (String sql : sqlList) {
                int affectedRows = 0;
                affectedRows = st.executeUpdate(sql);
                // Affected counts are summed across the statements. An empty list commits nothing
                // and returns 0.
                updatedRows = updatedRows + affectedRows;
            }
            con.commit();
            return updatedRows;
        } catch (Exception e) {
            if(con != null) {
                con.rollback();
            }
            throw e;
        } finally {
            if(con != null) {
                // Auto-commit is restored on both success and failure, so callers get the
                // connection back in its default mode.
                con.setAutoCommit(true);
            }
            if (st != null)
                st.close();
        }
    }
    
    /**
     * Execute a query that returns a ResultSet whose columns contain either 0/1 or true/false. Useful for SELECT EXISTS query.
     * @param con
     * @param schemaName
     * @param sql
     * @return true if 1/true else false
     * @throws SQLException
     */
    public static boolean getResultBoolean(Connection con, String schemaName, String sql) throws SQLException {
        try (Statement stmt = con.createStatement()) {
            if (schemaName != null && !schemaName.trim().isEmpty()) {
                // setCatalog changes the connection's default schema for this query, and the
                // change stays on the connection after the method returns.
                con.setCatalog(schemaName);
            }
            try (ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    // Reads only the first column of the first row and compares it to TRUE or 1
                    // case-insensitively. Any other text gives false, as does an empty result.
                    return rs.getString(1).equalsIgnoreCase("TRUE") || rs.getString(1).equalsIgnoreCase("1");
                }
            }
        }
        return false;
    }
    
    /**
     * Run the SQL and return the given column of the first row.
     * @param sql
     * @param resultNo
     * @param connection
     * @return the value, or null if there is no row
     * @throws SQLException
     */
    public static String getResult(String sql,int resultNo, Connection connection) throws SQLException {
        Statement stm = null;
        ResultSet rs = null;
        try {
            stm = connection.createStatement();
            rs = stm.executeQuery(sql);
            if (rs.next()) {
                // resultNo is a 1-based column index into the first row only.
                return rs.getString(resultNo);
            } else {
                return null;
            }
        } finally {
            DBUtil.safeClose(rs, stm, null);
        }
    }
    
    /**
     * Run the SQL and return the given column of all rows as List.
     * @param sql
     * @param connection
     * @param resultNo
     * @return values of the column
     * @throws SQLException
     */
    public static List<String> getResults(String sql, Connection connection, int resultNo) throws SQLException {
        Statement stm = null;
        ResultSet rs = null;
        List<String> list = new ArrayList<String>();
        try {
            stm = connection.createStatement();
            rs = stm.executeQuery(sql);
            while (rs.next()) {
                list.add(rs.getString(resultNo));
            }
            return list;
        } finally {
            DBUtil.safeClose(rs, stm, null);
        }
    }
    
  /**
   * Running the getResultAsList
   * @param sql
   * @param noofcol
   * @param conn
   * @return list of rows, each a list of column values as strings
   * @throws Exception
   */
  public static List<List<String>> getResultAsList (String sql , int noofcol , Connection conn) throws Exception
  {
    Statement stmt = null;
    ResultSet rs = null;

    // noofcol must not exceed the query's column count, or getObject throws SQLException.
    List row = new ArrayList();
    try{
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);

      // converts the result into a list of rows, null values become empty strings
      while( rs.next()) {
        List rowVal = new ArrayList();
        for(int i = 1; i <= noofcol; i++) {
          if(rs.getObject(i) != null){
            // The value becomes text through its toString, so numbers and timestamps come back in
            // Java's default formatting.
            rowVal.add(String.valueOf(rs.getObject(i)));
          }
          else{
            rowVal.add("");
          }
        }
        row.add(rowVal);
      }

    }
    finally{
      DBUtil.safeClose(rs, stmt, null);
    }
    return row;
  }

    /**
     * TableDetails DO
     * @param nodeIp
     * @param rootPassword
     * @param schema
     * @param id
     * @return DataObject with the rows of TableDetails
     * @throws Exception
     */
    public static DataObject getTableDetails(String nodeIp, String rootPassword, String schema, Long id)
            throws Exception {
        Connection conn = null;
        DataSet ds = null;
        WritableDataObject dob = null;
        Object obj = null;
        try {
            // Switches the thread-local context to this id and keeps the previous value in obj.
            // The finally block puts the previous value back even if the query fails.
            obj = SASThreadLocal.setThreadLocalForSQId(id);
            conn = DBUtil.getConnection("MYSQL", nodeIp, rootPassword);
            Table table = new Table("TableDetails");
            SelectQuery sq = new SelectQueryImpl(table);
            Column column = new Column("TableDetails", "*");
            sq.addSelectColumn(column);
            // The catalog is set before the query, so TableDetails is read from the given schema
            // on that node.
            conn.setCatalog(schema);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            ds = relationalAPI.executeQuery(sq, conn);
            dob = new WritableDataObject(ds);
            dob.clearOperations();
        } finally {
            SASThreadLocal.setThreadLocal(obj);
            if (ds != null) {
                // The DataSet is closed only after its rows have been copied into dob, so the
                // returned object stays usable once the connection closes.
                ds.close();
            }
            DBUtil.safeClose(null, null, conn);
        }
        return dob;
    }
    
    /**
     * Runs one statement of any kind and discards any result. The statement is closed, but the
     * connection stays open for the caller.
     */
    public static void execute(String sql, Connection connection) throws SQLException {
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            stmt.execute(sql);
        } finally {
            DBUtil.safeClose(null, stmt, null);
        }
    }
    
    /**
     * ANDs the new criteria onto the base. A null base returns newCriteria unchanged, so a chain
     * can start from null.
     */
    public static Criteria appendCriteria(Criteria baseCriteria, Criteria newCriteria) {
        if (Objects.nonNull(baseCriteria)) {
            return baseCriteria.and(newCriteria);
        }
        return newCriteria;
    }
    
    /**
     * Joins the toString of each element with the separator, so [a, b] with "," gives "a,b". An
     * empty collection gives "", and a null element throws NullPointerException.
     */
    public static String joiner(String joinChar, Collection col) {
        StringJoiner sj = new StringJoiner(joinChar);
        for (Object c : col) {
            sj.add(c.toString());
        }
        return sj.toString();
    }
    
    /**
     * Wraps each element in single quotes before joining, so [a, b] with "," gives "'a','b'" for
     * use in an SQL IN list.
     */
    public static String joinerQuotedString(String joinChar, Collection col) {
        StringJoiner sj = new StringJoiner(joinChar);
        for (Object c : col) {
            sj.add("'" + c.toString() + "'");
        }
        return sj.toString();
    }
    
    /**
     * Checks that the app server and the DB server show the same wall-clock time. Any other
     * failure, including the connection, is logged and rethrown as NonFatalException. The
     * connection is closed in every case.
     */
    public static void checkTimeZone(String nodeIp, String rootPassword) throws AbstractMoveDataspace.NonFatalException {
        Connection srcNodeCon = null;
        try {
            srcNodeCon = DBUtil.getConnection("MYSQL", nodeIp, rootPassword);
            long ts = System.currentTimeMillis();
            // ts is rendered on the DB side with FROM_UNIXTIME and on the app side as Timestamp
            // text, which becomes the LIKE prefix. The match holds only when both render the same
            // instant as the same local date and time.
            if ( !getResultBoolean(srcNodeCon, null, "SELECT FROM_UNIXTIME(" + ts
                    + "/1000) LIKE '" + new Timestamp(ts) + "%'")) {
                throw new AbstractMoveDataspace.NonFatalException("App server (" + GridService.localAddress
                        + ") and DB server (" + nodeIp + ") are in different time zone. Please check.");
            }
        } catch (AbstractMoveDataspace.NonFatalException e) {
            // Rethrown as-is so the time-zone message is not wrapped inside the generic error
            // below.
            throw e;
        } catch (Exception e) {
            String msg = "Error occured while checking time zone Ex : " + e.getMessage();
            LOGGER.log(Level.SEVERE, msg, e);
            throw new AbstractMoveDataspace.NonFatalException(msg, e);
        } finally {
            DBUtil.safeClose(null, null, srcNodeCon);
        }
    }
    
    /**
     * Records in the destination include table which user tables (type 1) and template tables
     * (type 2) belong to this move. Before inserting, it drops names already stored for the same
     * refZacId and id, so repeated calls add only new names. Template rows also carry a
     * column-details string read from the source schema.
     */
    public static void populateIncludeTable( List<String> templateTables,DataObject tableDetails,JSONObject details,List<Long> userDomainIds) throws Exception {
        // Source and destination schema details
        String destSchema = Objects.requireNonNull(details.getString("destSchema"));
        String destClusterIP = Objects.requireNonNull(details.getString("destClusterIP"));
        String srcNodeIP = Objects.requireNonNull(details.getString("srcNodeIP"));
        String srcSchema = Objects.requireNonNull(details.getString("srcSchema"));
        String rootPassword = Objects.requireNonNull(details.getString("srcRootPassword"));
        String destRootPassword = Objects.requireNonNull(details.getString("destRootPassword"));
        Long refZacId = Objects.requireNonNull(details.getLong("refZacId"));
        // Optional; details built by constructDetails never set it, so those calls connect through
        // destClusterIP.
        String intermediateNodeIp = details.optString("intermediateNodeIP", null);
        
        Object obj = null;
        Statement stmt = null;
        Connection con = null;
        try {
            // An intermediate node, when given, is used in place of the destination cluster for
            // every destination-side statement.
            String nodeIp = Objects.nonNull(intermediateNodeIp) ? intermediateNodeIp : destClusterIP;
            LOGGER.info("NodeIP: " + nodeIp + " , DestClusterIP: "+destClusterIP);
            con = DBUtil.getConnection("MYSQL", nodeIp, destRootPassword);
            con.setCatalog(destSchema);
            
            execute(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.createMoveDsInclTable", refZacId), con);
            
            List<String> userTables = new ArrayList<String>();
            // Only the first id is used for lookups and inserts. An empty list throws
            // IndexOutOfBoundsException.
            Long id = userDomainIds.get(0);
            Iterator<Row> itrTableDetails = tableDetails.getRows("TableDetails");
            while (itrTableDetails.hasNext()) {
                Row tableDetailRow = itrTableDetails.next();
                userTables.add((String) tableDetailRow.get(TABLE_NAME));
            }
            // When there are no user or template tables, nothing is inserted, though the include
            // table was still set up above.
            if (!userTables.isEmpty() || !templateTables.isEmpty()) {
                // The type codes 1 and 2 passed here match the type values that addIncludeTables
                // writes into the second parameter.
                List<String> existingUserTables = MoveDataspaceUtil.getResults(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getMoveDsInclTables", refZacId, id, 1), con, 1);  /* 1 refers to usertable */
                userTables.removeAll(existingUserTables);
                List<String> existingTempTables = MoveDataspaceUtil.getResults(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getMoveDsInclTables", refZacId, id, 2), con, 1);
                // This removes entries from the caller's templateTables list, so the caller sees
                // only the names newly inserted.
                templateTables.removeAll(existingTempTables);
                
                PreparedStatement preparedStmt = null;
                
                Connection srcNodeCon = null;
                try {
                    // The statement is bound to refZacId and id. Parameters 1 to 3 (table name,
                    // type and columns) are set per row by addIncludeTables.
                    preparedStmt = con.prepareStatement(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.insertMoveDsInclTable", refZacId, id));
                    // User tables use the overload with an empty map, so their third parameter is
                    // bound as null.
                    addIncludeTables(userTables, preparedStmt, Integer.valueOf(1));
                    
                    srcNodeCon = DBUtil.getConnection("MYSQL", srcNodeIP, rootPassword);
                    // This setting is applied on the source session, the same one that runs the
                    // column-details query next.
                    execute(QueryProvider.get("com.adventnet.sas.moveds.AbstractMoveDataspace.setGroupConcatMaxLen", 100000), srcNodeCon);
                    if (!templateTables.isEmpty()) {
                        // Template names are sent as a quoted, comma-separated list. Column 1 of
                        // each result row becomes the key and column 2 the column string.
                        Map<String, String> templateTableColumns = getResultSetAsMap(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getColumnDetailsAsString", AbstractMoveDataspace.joinerQuotedString(",", templateTables), srcSchema), srcNodeCon, 1, 2);
                        addIncludeTables(templateTables, preparedStmt, 2, templateTableColumns);
                    }
                } finally {
                    // Closes only the prepared statement and the source connection; the
                    // destination connection is closed by the outer finally.
                    DBUtil.safeClose(null, preparedStmt, srcNodeCon);
                }
            }
        } finally {
            DBUtil.safeClose(null, stmt, con);
            if (Objects.nonNull(obj)) {
                SASThreadLocal.setThreadLocal(obj);
            }
        }
    }
    
    /**
     * Overload for rows without column details. The empty map makes the third parameter null for
     * every table, and type is unboxed for the int overload.
     */
    public static void addIncludeTables(List<String> tables, PreparedStatement preparedStmt, Integer type) throws SQLException {
        addIncludeTables(tables, preparedStmt, type, new HashMap<String, String>());
    }
    
    /**
     * Adds one batch row per table and flushes every 1000 rows. For example, 2500 names run
     * batches at 1000 and 2000, then a final one of 500; exactly 1000 names run a single batch; an
     * empty list runs none.
     */
    public static void addIncludeTables(List<String> templateTables, PreparedStatement preparedStmt, int type, Map<String, String> templateTableColumns) throws SQLException {
        long count = 0L;
        boolean isExecuteBatch = false;
        for (String tName : templateTables) {
            isExecuteBatch = true;
            preparedStmt.setString(1, tName);
            preparedStmt.setInt(2, type);
            // A table missing from the map gets a null third parameter.
            preparedStmt.setString(3, templateTableColumns.get(tName));
            preparedStmt.addBatch();
            if (++count % 1000 == 0) {
                preparedStmt.executeBatch();
                isExecuteBatch = false;
            }
        }
        // isExecuteBatch is true only when rows were added after the last flush, which avoids an
        // empty final executeBatch.
        if (isExecuteBatch) {
            preparedStmt.executeBatch();
        }
    }
    
    /**
     * Builds the details object that populateIncludeTable reads, copying the four location keys
     * from input and adding both passwords and the fields from movedsAcG. srcSchemaCId is stored
     * under fromCustomerId. Missing input keys throw JSONException.
     */
    public static JSONObject constructDetails(String srcRootPassword, JSONObject input, String destRootPassword, MoveDsCrossGrid movedsAcG) {
        JSONObject details = new JSONObject();
        details.put("destSchema", input.getString("destSchema"));
        details.put("destClusterIP", input.getString("destClusterIP"));
        details.put("srcNodeIP", input.getString("srcNodeIP"));
        details.put("srcSchema", input.getString("srcSchema"));
        details.put("destRootPassword", destRootPassword);
        details.put("srcRootPassword", srcRootPassword);
        details.put("refZacId", movedsAcG.refZacId);
        details.put("JOBID", movedsAcG.jobID);
        details.put("fromCustomerId", input.getLong("srcSchemaCId"));
        return details;
    }
    
    /**
     * Writes all names space-separated on one line to serverHome/userId.tables. It returns null
     * for an empty list, and copyFilesToRemote then skips that file.
     */
    static File writeTablesToBeCreated(List<String> tablesToBeCreated, String serverHome, Long userId)
            throws FileNotFoundException {
        LOGGER.log(Level.INFO, "Tables to be created {0}", tablesToBeCreated);
        if (tablesToBeCreated.isEmpty()) {
            return null;
        }
        File file = new File(serverHome + File.separator + userId + ".tables");
        // PrintWriter(File) replaces any existing file with the same name; try-with-resources
        // closes it even if println fails.
        try (PrintWriter pw = new PrintWriter(file);) {
            pw.println(MoveDataspaceUtil.joiner(" ", tablesToBeCreated));
            pw.flush();
        }
        return file;
    }
    
    /**
     * Looks up the shared per-dataspace set in AccountImportExport. A missing or empty set gives
     * null, so copyFilesToRemote skips the .checktables copy.
     */
    static File writeCheckAndCreateTable(String serverHome, Long userId, String dsName) throws FileNotFoundException {
        HashSet<String> createTables = AccountImportExport.loginNameVsCreateTables.get(dsName);
        if ( Objects.isNull(createTables) || createTables.isEmpty()) {
            return null;
        } else {
            // HashSet iteration order is unspecified, so the names in the file have no fixed
            // order.
            String checkAndCreateTables = String.join(" ", createTables);
            File file = new File(serverHome + File.separator + userId + ".checktables");
            
            try (PrintWriter pw = new PrintWriter(file);) {
                pw.println(checkAndCreateTables);
                pw.flush();
            }
            
            // The shared set is emptied by the caller once the file is copied.
            return file;
        }
    }
    
    /**
     * tableCriteria is required, and getPath throws NullPointerException if it is null. The other
     * two files are optional and are skipped when null, matching what the write methods return.
     * Remote names are userId plus .txt, .tables and .checktables.
     */
    static void copyFilesToRemote(File tableCriteria, File tablesToBeCreatedFile, File checkAndCreateTableFile, String srcNodeIp, Long userId) throws Exception {
        LOGGER.info("Path: " + tableCriteria.getPath());
        AccountSizingUtil.copyFileToRemote(tableCriteria.getPath(), srcNodeIp, userId + ".txt");
        
        if (Objects.nonNull(tablesToBeCreatedFile)) {
            AccountSizingUtil.copyFileToRemote(tablesToBeCreatedFile.getPath(), srcNodeIp, userId + ".tables");
        }
        
        if (Objects.nonNull(checkAndCreateTableFile)) {
            AccountSizingUtil.copyFileToRemote(checkAndCreateTableFile.getPath(), srcNodeIp, userId + ".checktables");
        }
    }
    
    static void iterateModuleNAddtables(Long userId, List<String> tables, List<String> templateTables, List<String> sasModuleTables) throws Exception {
        List<String> tableModules = SASUtil.getModuleNames();
        // MetaPersistence is scanned first and SQGen last, and this order decides the order in
        // which tables are appended to the lists.
        tableModules.add(0,"MetaPersistence");tableModules.add("SQGen");
        LOGGER.log(Level.INFO, "The list of modules : {0}", new Object[] { tableModules });
        Iterator<String> moduleIterator = tableModules.iterator();
        while (moduleIterator.hasNext()) {
            String moduleName = moduleIterator.next();
            DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);
            // A module without a data dictionary is skipped rather than treated as an error.
            if (Objects.isNull(datadic)) {
                LOGGER.log(Level.INFO, "There is no data-dictionary.xml for the module : {0}", new Object[] { moduleName });
                continue;
            }
            
            addTables(datadic, userId, tables, templateTables, sasModuleTables, moduleName);
        }
        // Excluded names are removed only from the non-template list; templateTables and
        // sasModuleTables keep any that appear there. removeAll drops every occurrence.
        tables.removeAll(excludeTables);
    }
    
    /**
     * Sorts each table of one module: a template definition is expanded into its instances and the
     * rest go into tables. For modules named SAS or SAS_TEMP (any case), each name is also added
     * to sasModuleTables, using the template's own name, not its instances.
     */
    static void addTables(DataDictionary datadic, Long userId, List<String> tables, List<String> templateTables, List<String> sasModuleTables, String moduleName)
            throws Exception {
        List<TableDefinition> tableNames = datadic.getTableDefinitions();
        
        LOGGER.log(Level.INFO, "No. of Tables in the module {0} : {1}", new Object[] { moduleName, tableNames.size() });
        Iterator<TableDefinition> tableIterator = tableNames.iterator();
        while (tableIterator.hasNext()) {
            TableDefinition tableDef = tableIterator.next();
            String tName = tableDef.getTableName();
            if("SAS".equalsIgnoreCase(moduleName) || "SAS_TEMP".equalsIgnoreCase(moduleName)) {
                sasModuleTables.add(tName);
            }
            if (tableDef.isTemplate()) {
                addTemplateTables(datadic, userId, tName, templateTables);
            } else {
                tables.add(tName);
            }
        }
    }
    
    static void addTemplateTables(DataDictionary datadic, Long userId, String tName, List<String> templateTables) throws Exception {
        TemplateMetaHandler tmh = null;
        Object obj = null;
        try {
            tmh = MetaDataUtil.getTemplateHandler(datadic.getName());
            LOGGER.info("TemplateMetaHandler for DataDictionary (" + datadic.getName() + ") : " + tmh.getClass().getName());
            // Instance lookup runs with the thread-local context set to userId, so the instances
            // returned are those for that user. The previous context is restored in finally.
            obj = SASThreadLocal.setThreadLocalForSQId(userId);
            List<String> templateInstances = tmh.getTemplateTableInstances(tName);
            LOGGER.log(Level.INFO, "TemplateInstances for {0} : {1}", new Object[] { tName, templateInstances });
            // A null or empty instance list adds nothing.
            if (Objects.nonNull(templateInstances) && !templateInstances.isEmpty()) {
                templateTables.addAll(templateInstances);
            }
        } finally {
            SASThreadLocal.setThreadLocal(obj);
        }
    }
    
    /**
     * Writes one whole-table line per TableDetails row and records each name in tablesToBeCreated.
     * For example, a table Orders gives "Orders#" for postgres, otherwise "-t --tab=.
     * --fields-terminated-by=, --tables Orders".
     */
    static void addCriteriaForUserTables(boolean postgresDb, DataObject tableDetails, List<String> tablesToBeCreated, PrintWriter pw) throws Exception {
        if (tableDetails.isEmpty()) {
            return;
        }
        
        String criteriaTemplate = getCriteriaTemplate(postgresDb);
        Iterator<Row> it = tableDetails.getRows("TableDetails");
        while (it.hasNext()) {
            Row r = it.next();
            String tableName = (String) r.get(TABLE_NAME);
            tablesToBeCreated.add(tableName);
            String replacedTemplate = criteriaTemplate.replaceAll(TABLE_NAME, tableName);
            pw.println(replacedTemplate);
        }
    }
    
    static void addCriteriaForIncludeTable(List<String> addTablesToBeIncluded, List<String> tablesToBeCreated, boolean postgresDb, PrintWriter pw) {
        // A null or empty list writes nothing and leaves tablesToBeCreated as is.
        if (Objects.isNull(addTablesToBeIncluded) || addTablesToBeIncluded.isEmpty()) {
            return;
        }
        
        String criteriaTemplate = getCriteriaTemplate(postgresDb);
        for (String tableName : addTablesToBeIncluded) {
            tablesToBeCreated.add(tableName);
            String replacedTemplate = criteriaTemplate.replaceAll(TABLE_NAME, tableName);
            pw.println(replacedTemplate);
        }
    }
    
    static void addCriteria(List<String> tables, Long userId, List<String> sasModuleTables, CriteriaProvider criteriaprovider, boolean postgresDb,
            PrintWriter pw, String dsName, List<String> tablesToBeCreated) throws Exception {
        String criteriaTemplate = getCriteriaTemplate(postgresDb);
        
        // A null tablesToBeCreated marks the system-table path; it sets the log label and stops
        // names being recorded for creation.
        String tableType = Objects.isNull(tablesToBeCreated) ? "System" : "template";
        LOGGER.log(Level.INFO, "Total No. of {0} tables in the list : {1}", new Object[] { tableType, tables.size() });
        if (tables.isEmpty()) {
            return;
        }
        
        for (String tableName : tables) {
            String replacedTemplate;
            // A null where clause means the whole table is dumped.
            String returnedCriteria = AccountImportExport.formWhereClause(userId, tableName, dsName, criteriaprovider);
            if (returnedCriteria != null) {
                if (postgresDb) {
                    // For example, table Foo with where clause "(ID = 5)" gives "Foo#(ID = 5)#SAS"
                    // for a SAS-module table, or "Foo#(ID = 5)#" otherwise. Without postgres it
                    // gives the template for Foo followed by "-w(ID = 5)" in double quotes.
                    replacedTemplate = tableName + "#" + returnedCriteria + "#" + ( sasModuleTables.contains(tableName) ? "SAS" : "");
                } else {
                    replacedTemplate = criteriaTemplate.replaceAll(TABLE_NAME, tableName) + " \"-w" + returnedCriteria + "\"";
                }
            } else {
                if (Objects.nonNull(tablesToBeCreated)) {
                    // Only template tables without a where clause are recorded for creation; on
                    // the system path this list is null.
                    tablesToBeCreated.add(tableName);
                }
                if (postgresDb) {
                    // With no where clause the middle field is empty, for example "Foo##SAS" or
                    // "Foo##".
                    replacedTemplate = tableName + "##" + ( sasModuleTables.contains(tableName) ? "SAS" : "");
                } else {
                    replacedTemplate = criteriaTemplate.replaceAll(TABLE_NAME, tableName);
                }
            }
            pw.println(replacedTemplate);
        }
    }
    
    /**
     * SQGeneration is in excludeTables, so it never reaches the lists built by
     * iterateModuleNAddtables; this method writes its line with a fixed ID filter. For example,
     * userId 42 gives "SQGeneration#ID=42" for postgres, otherwise the template followed by "-w(ID
     * = 42)" in double quotes.
     */
    static void addCriteriaForSQGenTable(boolean postgresDb, Long userId, PrintWriter pw) {
        String criteriaTemplate = getCriteriaTemplate(postgresDb);
        String replacedTemplate = null;
        if (postgresDb) {
            replacedTemplate = "SQGeneration#ID=" + userId;
        } else {
            replacedTemplate = criteriaTemplate.replaceAll(TABLE_NAME, "SQGeneration") + " \"-w(ID = " + userId + ")\"";
        }
        pw.println(replacedTemplate);
    }
    
    /**
     * Template path: passes tablesToBeCreated, so template tables without a where clause are
     * recorded for creation.
     */
    static void addCriteriaForTemplateTables(List<String> tables, Long userId, List<String> sasModuleTables, CriteriaProvider criteriaprovider, boolean postgresDb, PrintWriter pw, String dsName, List<String> tablesToBeCreated) throws Exception {
        addCriteria(tables, userId, sasModuleTables, criteriaprovider, postgresDb, pw, dsName, tablesToBeCreated);
    }
    
    /**
     * System path: passes null, so no table is recorded for creation.
     */
    static void addCriteriaForSystemTables(List<String> tables, Long userId, List<String> sasModuleTables, CriteriaProvider criteriaprovider, boolean postgresDb, PrintWriter pw, String dsName) throws Exception {
        addCriteria(tables, userId, sasModuleTables, criteriaprovider, postgresDb, pw, dsName, null);
    }
    
    static String getCriteriaTemplate(boolean isPostgresDB) {
        // The literal TABLE_NAME in each template is the placeholder that callers replace with a
        // real table name.
        return isPostgresDB ? "TABLE_NAME#" : "-t --tab=. --fields-terminated-by=, --tables TABLE_NAME";
    }
    
    /**
     * Reads and decrypts the configured root password; any failure is wrapped as NonFatalException
     * with the cause kept.
     */
    static String getSrcRootPassword() throws AbstractMoveDataspace.NonFatalException {
        try {
            return Configuration.decryptAndGet("mysql-root-password");
        } catch (Exception ex) {
            throw new AbstractMoveDataspace.NonFatalException(ex);
        }
    }
}
