/*
 * Copies a set of user dataspaces' ongoing changes from a source MySQL schema into a destination
 * schema. It runs on its own thread and reads the source server's binary log. run() first loads
 * what should be carried over: system tables from the data dictionaries, template-table instances
 * owned by each user domain, user tables recorded as include rows, and an old-to-new application
 * id mapping. It then calls readBinlog(), which starts a BinaryLogClient at the file and position
 * stored for this job. Table-map events build TableInfo entries with column lists and row
 * criteria. Matching row events become INSERT, UPDATE or DELETE statements on the destination
 * connection, and query events replay DDL. Each XID or DDL commit writes the next binlog position
 * in the same transaction, and any failure in the event listener is stored and rethrown by run()'s
 * polling loop.
 */
package com.adventnet.sas.moveds;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.persistence.metadata.util.TemplateMetaHandler;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.adventnet.sas.moveds.javacc.MysqlParser;
import com.adventnet.sas.moveds.javacc.Parser;
import com.adventnet.sas.signup.AccountImportExport;
import com.adventnet.sas.signup.CriteriaProvider;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.DBUtil;
import com.github.shyiko.mysql.binlog.BinaryLogClient;
import com.github.shyiko.mysql.binlog.event.DeleteRowsEventData;
import com.github.shyiko.mysql.binlog.event.Event;
import com.github.shyiko.mysql.binlog.event.EventData;
import com.github.shyiko.mysql.binlog.event.EventHeaderV4;
import com.github.shyiko.mysql.binlog.event.EventType;
import com.github.shyiko.mysql.binlog.event.LRUCache;
import com.github.shyiko.mysql.binlog.event.QueryEventData;
import com.github.shyiko.mysql.binlog.event.RotateEventData;
import com.github.shyiko.mysql.binlog.event.TableMapEventData;
import com.github.shyiko.mysql.binlog.event.UpdateRowsEventData;
import com.github.shyiko.mysql.binlog.event.WriteRowsEventData;
import com.github.shyiko.mysql.binlog.event.XidEventData;
import com.github.shyiko.mysql.binlog.event.deserialization.EventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.EventDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.EventHeaderV4Deserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.FormatDescriptionEventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.GtidEventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.IntVarEventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.NullEventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.PreviousGtidSetDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.QueryEventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.RotateEventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.RowsQueryEventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.TableMapEventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.TransactionPayloadEventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.XAPrepareEventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.XidEventDataDeserializer;
import com.github.shyiko.mysql.binlog.io.ByteArrayInputStream;
import com.github.shyiko.mysql.binlog.network.SSLMode;
import com.zoho.conf.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Two threads touch this object: the thread running run(), and the thread on which
 * BinaryLogClient.connect(timeout) delivers events to the registered listener. Most fields are
 * used only by the listener after setup finishes; the volatile failure fields are the channel back
 * to run().
 */
public class BinlogParser extends Thread {

    private static final Logger LOGGER = Logger.getLogger(BinlogParser.class.getName());
    private static final Logger DML_LOGGER = Logger.getLogger(BinlogParser.class.getName() + "DdlData");
    private static final Logger DDL_LOGGER = Logger.getLogger(BinlogParser.class.getName() + "DmlData");
    /**
     * Both flags are read once at construction. logDML logs every event and every generated
     * statement. logDDL logs query events only when logDML is off, because logDML already prints
     * every event.
     */
    private boolean logDDL = Configuration.getBoolean("sas.movedataspace.logddl", "false");
    private boolean logDML = Configuration.getBoolean("sas.movedataspace.logdml", "false");
    /**
     * Replay connection with autocommit off; nothing it runs is visible until commit(). destStmt
     * is created lazily with a USE of the destination schema and is closed after every XID and DDL
     * commit, so each transaction starts with a fresh statement.
     */
    private Statement destStmt = null;
    private Connection destConn = null;
    /**
     * In minutes. readBinlog derives the client keep-alive from it and sets the heartbeat to a
     * third of that: 1 minute gives 60000 ms and 20000 ms.
     */
    private long keepAliveInterval = 1L;
    private Connection srcNodeCon = null;
    private BinaryLogClient client = null;
    /**
     * Set on the listener thread and polled by run() every 30 seconds; volatile so the poll sees
     * the write.
     */
    private volatile boolean isBinlogClientFailed = false;
    private List<String> excludeTables = new ArrayList<>();
    /**
     * Binlog table id to TableInfo, filled only for included tables of the source schema on the
     * first table-map event for that id; later table-map events for the same id do not replace the
     * entry.
     */
    private HashMap<Long, TableInfo> tableInfoMap = new HashMap<>();
    /**
     * Shared with the EventDeserializer and the row deserializers so row events can be decoded
     * with the column types from their preceding table-map event; the cache holds at most 10000
     * table ids.
     */
    private final Map<Long, TableMapEventData> tableMapEventByTableId = new LRUCache(100, 0.75f, 10000);
    private String file;
    /**
     * Start point for the client, loaded by setBinlogPos from the same table that commit()
     * updates, so a restart resumes after the last committed event.
     */
    private Long position;
    /**
     * True while plain statements sit unexecuted in the destStmt batch; addOrExecuteStmt flushes
     * them before running a prepared statement so statement order is kept.
     */
    boolean isPrevStmt = false;
    /**
     * Configured statement prefixes matched by isExcludeQuery; null when the setting is blank.
     */
    private String[] excludeQueries;
    /**
     * Non-template tables from the data dictionaries; their rows are filtered by the OR of every
     * user domain's criteria.
     */
    private List<String> systemTables = new ArrayList<>();
    /**
     * Table name to owning user domain id (as text), loaded from type 1 include rows and extended
     * when a TableDetails insert registers a new user table.
     */
    private Map<String, String> userTables = new HashMap<>();
    /**
     * Template instance name to the ids of the user domains that own it; its criteria cover only
     * those domains.
     */
    private Map<String, List<Long>> templateTables = new HashMap<>();
    /**
     * Template table name to its handler, kept so refreshAndCheckTemplateTables can look for
     * instances created after the job started.
     */
    private Map<String, TemplateMetaHandler> templateTableDef = new HashMap<>();
    /**
     * Set when any row change is queued in the current transaction; the XID event commits only
     * when it is set.
     */
    private boolean isUserDataPresent = false;
    private volatile Exception binlogParserException;
    /**
     * Built only when the source and destination application details differ; setValues uses it to
     * rewrite TableDetails APPL_ID values.
     */
    private Map oldToNewApplicationId = null;
    private boolean applicationIdDiff = false;
    /**
     * Set by setValues when a byte[] value was written as a placeholder, so the statement being
     * built must run as a PreparedStatement; cleared after it runs.
     */
    private boolean isPstmt = false;
    /**
     * Header timestamp of the most recent non-rotate event, exposed through getEventTimeStamp.
     */
    private long eventTimeStamp;
    CriteriaProvider criteriaprovider = null;
    /**
     * When destConn was last opened; initMySqlConnect replaces connections older than 5 minutes.
     */
    private long prevGetConTime = 0;
    private String destSchema;
    private String srcNodeIP;
    private String rootPassword;
    private Long refZacId;
    private List<Long> userDomainIds;
    private String srcSchema;
    /**
     * When present, replay goes to this node instead of the destination cluster, and trigger
     * statements are sent straight to the cluster.
     */
    private String intermediateNodeIp;
    private Long jobID;
    private List<String> loginNames;
    private boolean isMockMoveds;
    private Long fromCustomerId;
    private String destClusterIP;
    private String destRootPassword;


    /**
     * Chooses how setValues renders a value: INSERT gives bare values, SET_CLAUSE gives "col =
     * value", and WHERE_CLAUSE gives "col = value" or "col IS NULL". UPDATE and DELETE are only
     * used to tell addOrExecuteStmt how to bind placeholders.
     */
    private enum DmlClauseType {

        INSERT,
        UPDATE,
        DELETE,
        WHERE_CLAUSE,
        SET_CLAUSE
    }

    /**
     * Fills the table's backquoted column list, whose order must match the binlog's column order
     * because row values are matched to names by position. System tables read it from the source
     * schema. Template tables use the comma-separated list stored in their include row. Everything
     * else, or a template table with no stored list, reads it from the destination schema.
     */
    private void setColumnDetails(TableInfo table) throws Exception
    {
        if (systemTables.contains(table.getTableName())) {
            Connection srcNodeConn = null;
            try {
                srcNodeConn = DBUtil.getConnection("MYSQL", this.srcNodeIP, this.rootPassword);
                table.setClmnNamesWithBackQuotes(MoveDataspaceUtil.getResults(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getColumnDetails", new Object[] {table.getTableName(), this.srcSchema}), srcNodeConn, 1));
            } finally {
                DBUtil.safeClose(null, null, srcNodeConn);
            }
        } else if (this.templateTables.containsKey(table.getTableName())) {
            // Only the first user domain id is used in the lookup, and the result is taken from
            // the third column of the include row.
            String columnNames = MoveDataspaceUtil.getResult(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getMoveDsInclTables", new Object[]{this.refZacId, this.userDomainIds.get(0), 2}) + " AND TABLENAME = '" + table.getTableName() + "'", 3, this.destConn);
            if (Objects.nonNull(columnNames)) {
                table.setClmnNamesWithBackQuotes(Arrays.asList(columnNames.split(",")));
            }
        }
        if (Objects.isNull(table.getClmnNamesWithBackQuotes())) {
            table.setClmnNamesWithBackQuotes(MoveDataspaceUtil.getResults(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getColumnDetails", new Object[] {table.getTableName(), this.destSchema}), this.destConn, 1));
        }
    }

    public Exception getBinlogParserException() {
        return this.binlogParserException;
    }

    /**
     * Reopens the destination connection when it is missing, closed, fails a 10 second validity
     * check, or was opened more than 5 minutes ago; for example, a connection opened at 10:00 is
     * replaced at the first BEGIN after 10:05. Closing the old connection also discards destStmt
     * and any batch on it, and the new connection has autocommit off.
     */
    private void initMySqlConnect() throws Exception {
        try {
            if (Objects.isNull(this.destConn) || this.destConn.isClosed() || !this.destConn.isValid(10) || System.currentTimeMillis() - this.prevGetConTime > TimeUnit.MINUTES.toMillis(5)) {
                DBUtil.safeClose(null, this.destStmt, this.destConn);
                this.destStmt = null;
                if (Objects.nonNull(this.intermediateNodeIp)) {
                    this.destConn = DBUtil.getConnection("MYSQL", this.intermediateNodeIp, this.destRootPassword);
                    // The intermediate node gets READ_COMMITTED here; the cluster connection gets
                    // it inside getDesClustertMysqlCon.
                    this.destConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                }
                else {
                    this.destConn = getDesClustertMysqlCon();
                }
                this.destConn.setAutoCommit(false);
                this.prevGetConTime = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            DBUtil.safeClose(null, this.destStmt, this.destConn);
            LOGGER.log(Level.SEVERE, "Error in setting mysql connection for job id (" + this.jobID + ").", ex);
            throw ex;
        }
    }

    /**
     * Opens the source connection lazily for checkRange, which needs it only for criteria that
     * cannot be evaluated locally; it is reused while it stays valid.
     */
    private void initsrcConnection() throws Exception
    {
        try {
            if (Objects.isNull(this.srcNodeCon) || this.srcNodeCon.isClosed() || !this.srcNodeCon.isValid(10)) {
                this.srcNodeCon = DBUtil.getConnection("MYSQL", this.srcNodeIP, this.rootPassword);
            }
        } catch (Exception ex) {
            DBUtil.safeClose(null, null, this.srcNodeCon);
            LOGGER.log(Level.SEVERE, "Error in setting mysql connection for job id (" + this.jobID + ").", ex);
            throw ex;
        }
    }

    /**
     * The generated SQL names tables without a schema, so the USE makes them resolve in the
     * destination schema on either target node.
     */
    private void initDestStmt() throws SQLException
    {
        if (Objects.isNull(this.destStmt)) {
            this.destStmt = this.destConn.createStatement();
            this.destStmt.execute("USE " + this.destSchema);
        }
    }

    /**
     * Plain statements are batched and run at commit. A statement with byte[] placeholders runs at
     * once as a PreparedStatement, after the pending batch is flushed so order is kept. For
     * example, with INSERT a (no bytes), UPDATE b (bytes), INSERT c: a is batched; at b the batch
     * runs a, then b executes; c is batched; all three are committed together at the XID.
     */
    private void addOrExecuteStmt(QueryBuilder queryBuilder, DmlClauseType type) throws SQLException
    {
        if (this.logDML) {
            DML_LOGGER.info("Generated Query: " + queryBuilder.getQuery());
        }
        initDestStmt();
        if (this.isPstmt) {
            if (this.isPrevStmt) {
                this.destStmt.executeBatch();
                this.isPrevStmt = false;
            }
            try (PreparedStatement pstmt = this.destConn.prepareStatement(queryBuilder.getQuery())) {
                if (type == DmlClauseType.UPDATE) {
                    setPstmtUpdate(queryBuilder.getSetValues(), queryBuilder.getWhereValues(), queryBuilder.getBlobIndex(), queryBuilder.getWhereBlobIndex(), pstmt);
                } else {
                    setPstmt(queryBuilder.getSetValues(), queryBuilder.getBlobIndex(), pstmt);
                }
                pstmt.execute();
            }
            this.isPstmt = false;
        } else {
            this.destStmt.addBatch(queryBuilder.getQuery());
            this.isPrevStmt = true;
        }
    }

    /**
     * Binds each byte[] value listed in blobIndex to placeholders 1..n in list order, because
     * non-byte values were inlined as literals and only byte[] values became "?". For example,
     * blobIndex [2, 5] binds row[2] to the first placeholder and row[5] to the second.
     */
    private void setPstmt(Object[] row, ArrayList<Integer> blobIndex, PreparedStatement pstmt) throws SQLException
    {
        for (int itr = 0; itr < blobIndex.size(); itr++) {
            byte[] byteValue = (byte[]) row[blobIndex.get(itr)];
            InputStream inputStream = new ByteArrayInputStream(byteValue);
            pstmt.setBlob(itr + 1, inputStream, byteValue.length);
        }
    }

    /**
     * SET placeholders come before WHERE placeholders in the UPDATE text, so WHERE numbering
     * continues from where the first loop stopped: one SET blob and two WHERE blobs bind as
     * parameters 1, 2 and 3.
     */
    private void setPstmtUpdate(Object[] setValues, Object[] whereValues, ArrayList<Integer> blobIndex, ArrayList<Integer> whereBlobIndex, PreparedStatement pstmt) throws SQLException
    {
        int itr;
        for (itr = 0; itr < blobIndex.size(); itr++) {
            InputStream inputStream = new ByteArrayInputStream((byte[]) setValues[blobIndex.get(itr)]);
            pstmt.setBlob(itr + 1, inputStream, ((byte[]) setValues[blobIndex.get(itr)]).length);
        }

        for (int itr2 = 0; itr2 < whereBlobIndex.size(); itr2++) {
            InputStream inputStream2 = new ByteArrayInputStream((byte[]) whereValues[whereBlobIndex.get(itr2)]);
            pstmt.setBlob(itr + itr2 + 1, inputStream2, ((byte[]) whereValues[whereBlobIndex.get(itr2)]).length);
        }
    }

    /**
     * Appends the value at index, which is the position among the row's included columns and not
     * the table column index. Because readBinlog decodes CHAR and BINARY columns as byte[], string
     * values also take the placeholder path and are bound as blobs rather than inlined.
     */
    private void setValues(Object[] values, int index, String tableName, String columnName, StringJoiner clause, ArrayList<Integer> blobIndex, DmlClauseType type)
    {
        Object value = values[index];
        // The TableDetails APPL_ID value is swapped for the destination's id when the application
        // ids differ; the column name is compared with its backquotes.
        if ((this.applicationIdDiff) && (tableName.equals("TableDetails")) && (columnName.equalsIgnoreCase("`APPL_ID`"))) {
            Long oldApplicationId = (Long) value;
            Long newApplicationId = (Long) this.oldToNewApplicationId.get(oldApplicationId);
            if (Objects.equals(type, DmlClauseType.INSERT)) {
                clause.add(newApplicationId.toString());
            } else {
                clause.add(columnName + " = " + newApplicationId);
            }
        } else if (value != null) {
            if ((value instanceof byte[])) {
                if (Objects.equals(type, DmlClauseType.INSERT)) {
                    // The value's row index is recorded so setPstmt or setPstmtUpdate can bind the
                    // right element to this placeholder.
                    clause.add(" ? ");
                } else {
                    clause.add(columnName + " =  ? ");
                }
                this.isPstmt = true;
                blobIndex.add(index);
            } else if (Objects.equals(type, DmlClauseType.INSERT)) {
                // Other values are quoted through escapeChar; a number 42 becomes '42', which
                // MySQL converts back for numeric columns.
                clause.add(escapeChar(value.toString()));
            } else {
                clause.add(columnName + " = " + escapeChar(value.toString()));
            }
        } else if (Objects.equals(type, DmlClauseType.INSERT)) {
            clause.add(" NULL ");
        } else if (Objects.equals(type, DmlClauseType.SET_CLAUSE)) {
            clause.add(columnName + " =  NULL ");
        } else {
            clause.add(columnName + " IS NULL ");
        }
    }

    /**
     * Records the table as a type 1 include row for the user on destConn, inside the current
     * transaction, and adds it to userTables so isIncludeTable accepts its later DDL and rows.
     */
    private void addUsertable(Long userId, String tableName) throws Exception {
        try (PreparedStatement pstmt = this.destConn.prepareStatement(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.insertMoveDsInclTable", new Object[]{this.refZacId, userId}))) {
            AbstractMoveDataspace.addIncludeTables(Arrays.asList(new String[]{tableName}), pstmt, Integer.valueOf(1));
        }
        this.userTables.put(tableName, userId.toString());
    }

    /**
     * Records template instances as type 2 include rows for one user domain id.
     */
    private void addTemplateTables(List<String> templateTables, Long id, Connection destinationConn) throws Exception {
        try (PreparedStatement preparedStmt = destinationConn.prepareStatement(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.insertMoveDsInclTable", new Object[]{this.refZacId, id}))) {
            AbstractMoveDataspace.addIncludeTables(templateTables, preparedStmt, Integer.valueOf(2));
        }
    }

    /**
     * Row events use extended deserializers that share the table-map cache. The EXT_ variants are
     * told their events may carry extra information, so the newer row event layout can be decoded.
     */
    private Map<EventType, EventDataDeserializer> getEventDataDeserializers()
    {
        Map<EventType, EventDataDeserializer> eventDataDeserializers = new IdentityHashMap();

        eventDataDeserializers.put(EventType.FORMAT_DESCRIPTION, new FormatDescriptionEventDataDeserializer());
        eventDataDeserializers.put(EventType.ROTATE, new RotateEventDataDeserializer());
        eventDataDeserializers.put(EventType.INTVAR, new IntVarEventDataDeserializer());
        eventDataDeserializers.put(EventType.QUERY, new QueryEventDataDeserializer());
        eventDataDeserializers.put(EventType.TABLE_MAP, new TableMapEventDataDeserializer());
        eventDataDeserializers.put(EventType.XID, new XidEventDataDeserializer());
        eventDataDeserializers.put(EventType.ROWS_QUERY, new RowsQueryEventDataDeserializer());
        eventDataDeserializers.put(EventType.GTID, new GtidEventDataDeserializer());
        eventDataDeserializers.put(EventType.PREVIOUS_GTIDS, new PreviousGtidSetDeserializer());
        eventDataDeserializers.put(EventType.XA_PREPARE, new XAPrepareEventDataDeserializer());
        eventDataDeserializers.put(EventType.TRANSACTION_PAYLOAD, new TransactionPayloadEventDataDeserializer());

        eventDataDeserializers.put(EventType.WRITE_ROWS, new ExtWriteRowsEventDataDeserilizer(this.tableMapEventByTableId));

        eventDataDeserializers.put(EventType.UPDATE_ROWS, new ExtUpdateRowsEventDataDeserializer(this.tableMapEventByTableId));

        eventDataDeserializers.put(EventType.DELETE_ROWS, new ExtDeleteRowsEventDataDeserializer(this.tableMapEventByTableId));

        eventDataDeserializers.put(EventType.EXT_WRITE_ROWS, new ExtWriteRowsEventDataDeserilizer(this.tableMapEventByTableId).setMayContainExtraInformation(true));

        eventDataDeserializers.put(EventType.EXT_UPDATE_ROWS, new ExtUpdateRowsEventDataDeserializer(this.tableMapEventByTableId).setMayContainExtraInformation(true));

        eventDataDeserializers.put(EventType.EXT_DELETE_ROWS, new ExtDeleteRowsEventDataDeserializer(this.tableMapEventByTableId).setMayContainExtraInformation(true));

        return eventDataDeserializers;
    }

    /**
     * ORs one criteria per user domain, for example "(critA OR critB)". ids and loginNames are
     * parallel lists. SQGeneration is matched on STARTID equal to the lower limit of each id's
     * range. If any domain yields no criteria, the result is null, and the table's rows are then
     * replicated unfiltered.
     */
    private String getCriteria(List<Long> ids, List<String> loginNames, String tableName) throws Exception
    {
        StringJoiner criteria = new StringJoiner(" OR ", "(", ")");
        for (int itr = 0; itr < ids.size(); itr++) {
            String returnedCriteria = null;
            if (tableName.equals("SQGeneration")) {
                Long[] limits = SASUserScopingEngine.getLimits(ids.get(itr));
                returnedCriteria = "(`SQGeneration`.`STARTID` = " + limits[0] + ")";
            } else {
                returnedCriteria = AccountImportExport.formWhereClause(ids.get(itr), tableName, loginNames.get(itr), this.criteriaprovider);
            }
            if (Objects.isNull(returnedCriteria)) {
                return null;
            }
            criteria.add(returnedCriteria);
        }
        return criteria.toString();
    }

    /**
     * Builds and starts the binlog client at the stored position. The job id is used as the
     * replica server id, so each job connects as a distinct replica.
     */
    private void readBinlog() throws Exception
    {
        this.client = new BinaryLogClient(this.srcNodeIP, com.adventnet.sas.provisioning.Configuration.getDatabasePort("MYSQL"), "root", this.rootPassword);
        LOGGER.info("Binlog connection set up success for dataspace(s): " + this.loginNames + " to dest schema : " + this.destSchema);
        setBinlogPos();
        this.client.setBinlogFilename(this.file);
        this.client.setBinlogPosition(this.position.longValue());
        this.client.setSSLMode(SSLMode.PREFERRED);
        this.client.setServerId(this.jobID.longValue());
        // A MariaDB source sends each transaction's BEGIN as a query event (not as its own GTID event) to a
        // replica below GTID capability, as the replay expects.
        this.client.setMariaDbSlaveCapability(3);
        this.client.setSslSocketFactory(new BinLogSSLSocketFactory());
        // Events without a registered deserializer get null data, which the listener ignores.
        EventDeserializer eventDeserializer = new EventDeserializer(new EventHeaderV4Deserializer(), new NullEventDataDeserializer(), getEventDataDeserializers(), this.tableMapEventByTableId);

        // CHAR and BINARY values arrive as byte[]; setValues binds them as blobs, and getRhsValue
        // decodes them with new String.
        eventDeserializer.setCompatibilityMode(EventDeserializer.CompatibilityMode.CHAR_AND_BINARY_AS_BYTE_ARRAY, new EventDeserializer.CompatibilityMode[0]);

        this.client.setEventDeserializer(eventDeserializer);

        this.client.setKeepAliveInterval(TimeUnit.MINUTES.toMillis(this.keepAliveInterval));
        this.client.setHeartbeatInterval(TimeUnit.MINUTES.toMillis(this.keepAliveInterval) / 3);
        // Called once per event on the client's thread. Table-map events register tables, row
        // events become SQL, query events handle BEGIN and DDL, and XID events commit. Any
        // exception rolls back the open transaction, is stored for run(), disconnects the client
        // and is rethrown.
        this.client.registerEventListener((Event event) -> {
            try {
                EventHeaderV4 eh = (EventHeaderV4) event.getHeader();
                EventData data = event.getData();
                if ((this.logDML) && (data != null)) {
                    DML_LOGGER.info(event.toString());
                }

                // Rotate events do not change the stored timestamp, so getEventTimeStamp keeps
                // reporting the last other event.
                if (!(data instanceof RotateEventData)) {
                    this.eventTimeStamp = eh.getTimestamp();
                }

                if ((data instanceof TableMapEventData)) {
                    TableMapEventData tableMapEventData = (TableMapEventData) data;

                    String tableName = tableMapEventData.getTable();
                    String dbName = tableMapEventData.getDatabase();
                    // Only the first table-map event per table id, only for the source schema and
                    // only for included tables, creates an entry; row events for tables with no
                    // entry are skipped.
                    if ((!this.tableInfoMap.containsKey(Long.valueOf(tableMapEventData.getTableId()))) && (dbName.equalsIgnoreCase(this.srcSchema)) && (isIncludeTable(tableName))) {
                        TableInfo tableInfo = new TableInfo();
                        tableInfo.setTableName(tableName);

                        // The marker table gets no criteria, so all of its rows are replicated.
                        if (!tableName.equals("MoveDsMarker_" + this.refZacId)) {
                            if (this.systemTables.contains(tableName)) {
                                tableInfo.setCriteria(parseCriteriaColumns(tableInfo, getCriteria(this.userDomainIds, this.loginNames, tableName)));
                            }
                            else if (this.templateTables.containsKey(tableName)) {
                                // An instance's criteria cover only the domains that own it; each
                                // domain's login name is found at the same list position as its
                                // id.
                                List<Long> ids = this.templateTables.get(tableName);
                                List<String> dsNames = new ArrayList<>();
                                for (Long id : ids) {
                                    dsNames.add(this.loginNames.get(this.userDomainIds.indexOf(id)));
                                }
                                tableInfo.setCriteria(parseCriteriaColumns(tableInfo, getCriteria(ids, dsNames, tableName)));
                            }
                        }
                        tableInfo.setTableId(tableMapEventData.getTableId());
                        tableInfo.setDbName(dbName);
                        // Columns are loaded before the entry is stored, so every later row event
                        // for this id finds its column list.
                        setColumnDetails(tableInfo);
                        this.tableInfoMap.put(Long.valueOf(tableMapEventData.getTableId()), tableInfo);
                    }
                }
                // Each entry pairs the before image (key, used for WHERE and the criteria check)
                // with the after image (value, used for SET). Row arrays hold only included
                // columns, so setIndex and whereIndex count included columns. For example, with
                // columns A, B, C and bits {0, 2}, the array is [a, c] and column C is element 1.
                if ((data instanceof UpdateRowsEventData)) {
                    UpdateRowsEventData updateData = (UpdateRowsEventData) data;

                    if (this.tableInfoMap.containsKey(Long.valueOf(updateData.getTableId()))) {
                        TableInfo tableInfo = this.tableInfoMap.get(Long.valueOf(updateData.getTableId()));
                        String tableName = tableInfo.getTableName();
                        List<Map.Entry<Serializable[], Serializable[]>> rows = updateData.getRows();
                        for (Map.Entry<Serializable[], Serializable[]> row : rows) {
                            Serializable[] setValues = row.getValue();
                            Serializable[] whereValues = row.getKey();

                            BitSet setInclClmn = updateData.getIncludedColumns();
                            BitSet whereInclClmn = updateData.getIncludedColumnsBeforeUpdate();

                            // A null criteria means the table is unfiltered; otherwise the before
                            // image must satisfy the criteria.
                            if (Objects.isNull(tableInfo.getCriteria()) || checkRange(whereValues, tableInfo, whereInclClmn)) {
                                ArrayList<Integer> blobIndex = new ArrayList();
                                ArrayList<Integer> whereBlobIndex = new ArrayList();
                                StringBuilder query = new StringBuilder();

                                this.isUserDataPresent = true;
                                StringJoiner set = new StringJoiner(" , ");
                                StringJoiner whereClause = new StringJoiner(" AND ");
                                int setIndex = 0;
                                int whereIndex = 0;
                                for (int columnIndex = 0; columnIndex < tableInfo.getClmnNamesWithBackQuotes().size(); columnIndex++) {
                                    String columnName = tableInfo.getClmnNamesWithBackQuotes().get(columnIndex);
                                    if (setInclClmn.get(columnIndex)) {
                                        setValues(setValues, setIndex, tableName, columnName, set, blobIndex, DmlClauseType.SET_CLAUSE);
                                        ++setIndex;
                                    }
                                    if (whereInclClmn.get(columnIndex)) {
                                        setValues(whereValues, whereIndex, tableName, columnName, whereClause, whereBlobIndex, DmlClauseType.WHERE_CLAUSE);
                                        ++whereIndex;
                                    }
                                }
                                query.append(" UPDATE `" + tableName + "` SET " + set + " WHERE " + whereClause);
                                QueryBuilder queryBuilder = new QueryBuilder(query.toString(), setValues, whereValues, blobIndex, whereBlobIndex);
                                addOrExecuteStmt(queryBuilder, DmlClauseType.UPDATE);
                            }
                        }
                    }
                } else if ((data instanceof WriteRowsEventData)) {
                    WriteRowsEventData insertData = (WriteRowsEventData) data;

                    if (this.tableInfoMap.containsKey(Long.valueOf(insertData.getTableId()))) {
                        TableInfo table = this.tableInfoMap.get(Long.valueOf(insertData.getTableId()));
                        String tableName = table.getTableName();
                        List<Serializable[]> rows = insertData.getRows();
                        // The insert lists only the included columns, in table order, with values
                        // taken from the row by included-column position.
                        for (Object[] row : rows) {
                            BitSet inclClmn = insertData.getIncludedColumns();

                            if (Objects.isNull(table.getCriteria()) || checkRange(row, table, inclClmn)) {
                                StringBuilder query = new StringBuilder();

                                this.isUserDataPresent = true;
                                StringJoiner values = new StringJoiner(" , ");
                                StringJoiner clmns = new StringJoiner(" , ");
                                ArrayList<Integer> blobIndex = new ArrayList();

                                query.append("INSERT INTO `" + tableName + "`(");

                                String userTableName = null;
                                String tableId = null;
                                int setIndex = 0;
                                for (int columnIndex = 0; columnIndex < table.getClmnNamesWithBackQuotes().size(); columnIndex++) {
                                    if (inclClmn.get(columnIndex)) {
                                        String columnName = table.getClmnNamesWithBackQuotes().get(columnIndex);
                                        // An insert into TableDetails announces a new user table;
                                        // its name (decoded from bytes) and TABLE_ID are captured
                                        // to work out which domain owns it.
                                        if (tableName.equals("TableDetails")) {
                                            if (columnName.equalsIgnoreCase("`TABLE_NAME`")) {
                                                userTableName = new String((byte[]) row[setIndex]);
                                            } else if (columnName.equalsIgnoreCase("`TABLE_ID`")) {
                                                tableId = "" + row[setIndex];
                                            }
                                        }
                                        clmns.add(columnName);
                                        setValues(row, setIndex, tableName, columnName, values, blobIndex, DmlClauseType.INSERT);
                                        ++setIndex;
                                    }
                                }

                                query.append(clmns + ") VALUES(" + values + ")");

                                // Finds the first domain whose TableDetails criteria is true once
                                // its TABLE_ID column reference is replaced by the literal id. The
                                // table is then registered as a user table in the same transaction
                                // as the insert, so its later DDL and rows are replayed.
                                if (Objects.nonNull(userTableName)) {
                                    Long userId = null;
                                    for (int itr = 0; itr < this.userDomainIds.size(); itr++) {
                                        String returnedCriteria = AccountImportExport.formWhereClause(this.userDomainIds.get(itr), tableName, this.loginNames.get(itr), this.criteriaprovider);

                                        returnedCriteria = returnedCriteria.replaceAll("`TableDetails`.`TABLE_ID`", tableId);

                                        if (CriteriaEvaluator.evaluate(returnedCriteria)) {
                                            userId = this.userDomainIds.get(itr);
                                            break;
                                        }
                                    }
                                    addUsertable(userId, userTableName);
                                }
                                QueryBuilder queryBuilder = new QueryBuilder(query.toString(), row, blobIndex);
                                addOrExecuteStmt(queryBuilder, DmlClauseType.INSERT);
                            }
                        }
                    }
                } else if ((data instanceof DeleteRowsEventData)) {
                    DeleteRowsEventData deleteData = (DeleteRowsEventData) data;

                    if (this.tableInfoMap.containsKey(Long.valueOf(deleteData.getTableId()))) {
                        TableInfo table = this.tableInfoMap.get(Long.valueOf(deleteData.getTableId()));
                        String tableName = table.getTableName();
                        List<Serializable[]> rows = deleteData.getRows();
                        for (Object[] row : rows) {
                            BitSet inclClmn = deleteData.getIncludedColumns();
                            if (Objects.isNull(table.getCriteria()) || checkRange(row, table, inclClmn)) {
                                ArrayList<Integer> blobIndex = new ArrayList();
                                StringBuilder query = new StringBuilder();

                                this.isUserDataPresent = true;
                                StringJoiner whereClause = new StringJoiner(" AND ");
                                int whereIndex = 0;
                                for (int columnIndex = 0; columnIndex < table.getClmnNamesWithBackQuotes().size(); columnIndex++) {
                                    if (inclClmn.get(columnIndex)) {
                                        String columnName = table.getClmnNamesWithBackQuotes().get(columnIndex);
                                        setValues(row, whereIndex, tableName, columnName, whereClause, blobIndex, DmlClauseType.WHERE_CLAUSE);
                                        ++whereIndex;
                                    }
                                }
                                query.append("DELETE FROM `" + tableName + "`" + " WHERE " + whereClause);

                                QueryBuilder queryBuilder = new QueryBuilder(query.toString(), row, blobIndex);
                                addOrExecuteStmt(queryBuilder, DmlClauseType.DELETE);
                            }
                        }
                    }
                } else if ((data instanceof QueryEventData)) {
                    String sql = "";
                    QueryEventData qEventData = (QueryEventData) data;

                    String dbName = qEventData.getDatabase();
                    sql = qEventData.getSql();
                    if ((this.logDDL) && (!this.logDML)) {
                        DDL_LOGGER.info("QueryEventData: " + data.toString());
                    }

                    if (sql.equalsIgnoreCase("BEGIN")) {
                        initMySqlConnect();
                        this.isPrevStmt = false;
                    } else if ((dbName.equals(this.srcSchema)) && (!sql.equalsIgnoreCase("COMMIT"))) {
                        if ((!sql.isEmpty()) && (!isExcludeQuery(sql.toLowerCase()))) {
                            // A terminating semicolon is added so the parser receives a complete
                            // statement.
                            MysqlParser mysqlParser = new MysqlParser(new StringReader(sql + ";"));

                            Parser parser = mysqlParser.parse(this);
                            boolean includeQuery = !parser.getIsDml();

                            // Row changes logged as statements cannot be filtered per row, so the
                            // job stops with an exception.
                            if (parser.getIsDml()) {
                                LOGGER.info("Got DML query: " + sql + "  for job id: " + this.jobID);
                                throw new Exception("Got DML Query: " + sql);
                            }
                            // Trigger statements are sent to the destination cluster itself on a
                            // separate connection. The binlog position is then committed on the
                            // replay connection. Without an intermediate node, a trigger ends the
                            // job.
                            if (parser.getIsTrigger()) {
                                if (!Objects.nonNull(this.intermediateNodeIp)) {
                                    LOGGER.info("No IntermediateNode allocated and got Trigger query: " + sql + "  for job id: " + this.jobID);
                                    throw new Exception("Got Trigger query" + sql);
                                }
                                Connection destClusterCon = null;
                                Statement destClusterStmt = null;
                                try {
                                    destClusterCon = getDesClustertMysqlCon();
                                    destClusterStmt = destClusterCon.createStatement();
                                    destClusterStmt.executeUpdate(sql);
                                    initMySqlConnect();
                                    initDestStmt();
                                    commit(eh.getPosition());
                                } finally {
                                    DBUtil.safeClose(null, destClusterStmt, destClusterCon);
                                }
                                return;
                            }

                            String tableName = null;
                            // A rename is replayed if either the old or the new name is included;
                            // tableName stays null on this path.
                            if (parser.isRenameTable()) {
                                List<String> tableNames = parser.getTableNameList();
                                List<String> newTableNames = parser.getNewTableNameList();

                                includeQuery = (isIncludeQuery(tableNames)) || (isIncludeQuery(newTableNames));
                            } else if (includeQuery) {
                                tableName = parser.getTableName();
                                includeQuery = isIncludeQuery(Arrays.asList(new String[]{tableName}));
                            }
                            if (includeQuery) {
                                initMySqlConnect();
                                initDestStmt();
                                // The source database qualifier is stripped so the statement runs
                                // in the destination schema; "ALTER TABLE src.Foo ..." becomes
                                // "ALTER TABLE Foo ...".
                                if (Objects.nonNull(parser.getDbName())) {
                                    sql = sql.replace(parser.getDbName() + ".", "");
                                }
                                // When the DDL changes columns, the stored column list for the
                                // table is updated in the same batch, ahead of the DDL itself.
                                if (Objects.nonNull(parser.getColumnNames())) {
                                    this.destStmt.addBatch(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.updateMoveDsInclTable", new Object[]{this.refZacId, AbstractMoveDataspace.joiner(",", parser.getColumnNames()), tableName, AbstractMoveDataspace.joiner(",", this.userDomainIds)}));
                                }
                                this.destStmt.addBatch(sql);
                                // Dropping a user table also deletes its include row and forgets
                                // it locally.
                                if ((sql.toLowerCase().startsWith("drop table")) && (this.userTables.containsKey(tableName))) {
                                    this.destStmt.addBatch(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.deleteMoveDsInclTable", new Object[]{this.refZacId, AbstractMoveDataspace.joiner(",", this.userDomainIds), tableName}));

                                    this.userTables.remove(tableName);
                                }
                                // Commits the DDL with its position, then drops the statement so
                                // the next transaction starts with a fresh one.
                                commit(eh.getPosition());
                                DBUtil.safeClose(null, this.destStmt, null);
                                this.destStmt = null;
                            }
                        }
                        sql = null;
                    }
                } else if ((data instanceof XidEventData)) {
                    if (this.isUserDataPresent) {
                        commit(eh.getPosition());
                        this.isUserDataPresent = false;
                        this.isPrevStmt = false;
                    }
                    DBUtil.safeClose(null, this.destStmt, null);
                    this.destStmt = null;
                }
            }
            catch (Exception e) {
                try {
                    if (Objects.nonNull(this.destConn)) {
                        this.destConn.rollback();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Unable to rollback. Ex : " + ex.getMessage());
                }
                this.binlogParserException = e;
                this.isBinlogClientFailed = true;
                String msg = "Exception at binlog parser ";
                LOGGER.log(Level.SEVERE, msg + "for job id : " + this.jobID + " for user(s): " + this.loginNames + " Event: " + event, e);
                DBUtil.safeClose(null, this.destStmt, this.destConn);
                try {
                    disconnect();
                } catch (IOException ex) {
                    LOGGER.info("Unable to disocnnect binlog parser client for job id : " + this.jobID);
                }
                this.binlogParserException = e;
                throw new RuntimeException(msg, e);
            }
        });
        // Connecting starts event delivery, so the listener must be registered first.
        connect();
    }

    /**
     * Returns a modifiable copy of the column list stored in the template table's include row for
     * the first user domain, or null when there is none.
     */
    public List<String> getTemplateColumns(String tableName) throws Exception {
        String columnNames = MoveDataspaceUtil.getResult(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getMoveDsInclTables", new Object[]{this.refZacId, this.userDomainIds.get(0), 2}) + " AND TABLENAME = '" + tableName + "'", 3, this.destConn);
        if (Objects.nonNull(columnNames)) {
            return new ArrayList(Arrays.asList(columnNames.split(",")));
        }
        return null;
    }

    public boolean isTemplateTable(String tableName)
    {
        return this.templateTables.containsKey(tableName);
    }

    /**
     * Queues the position update behind the pending statements and commits them together, so data
     * and position move as one. The position passed in is the event header's position, which is
     * where the next event starts; the file name is the client's current file, which follows
     * rotations.
     */
    private void commit(Long position) throws SQLException
    {
        this.destStmt.addBatch("UPDATE MoveDsBinlogPos_" + this.refZacId + " SET  `position`  = " + position + " ,  `fileName`  = '" + this.client.getBinlogFilename() + "' WHERE JOBID = " + this.jobID + " ; ");

        this.destStmt.executeBatch();
        this.destConn.commit();
    }

    /**
     * True as soon as one name is included; an empty list gives false.
     */
    private boolean isIncludeQuery(List<String> tableNames) throws Exception {
        for (String tName : tableNames) {
            if (isIncludeTable(tName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null is never included. Known system, template and user tables, the marker table, and any
     * table the criteria provider includes for a login name return true. Other tables are checked
     * against the exclusion cache; after a miss the template instances are refreshed, and if the
     * table is still not found it is cached as excluded and logged once. The criteria provider is
     * asked before the exclusion cache is consulted.
     */
    public boolean isIncludeTable(String tableName) throws Exception {
        if (Objects.isNull(tableName)) {
            return false;
        }
        if ((!this.systemTables.contains(tableName)) && (!this.templateTables.containsKey(tableName)) && (!this.userTables.containsKey(tableName)) && (!tableName.equals("MoveDsMarker_" + this.refZacId)) && (!isTablesToBeIncluded(tableName))) {
            if (this.excludeTables.contains(tableName)) {
                return false;
            }
            if (refreshAndCheckTemplateTables(tableName)) {
                return true;
            }
            this.excludeTables.add(tableName);
            LOGGER.info("TableName: " + tableName + ", is excluded for this  online dataspace movement ( loginName(s): " + AbstractMoveDataspace.joiner(",", this.loginNames) + ", to Schema Name : " + this.destSchema + ", jobId: " + this.jobID + ").");

            return false;
        }
        return true;
    }

    /**
     * True if the criteria provider includes the table for any login name.
     */
    private boolean isTablesToBeIncluded(String tableName) throws Exception
    {
        for (String loginName : this.loginNames) {
            LOGGER.info("Going to call isTableToBeIncluded. CriteriaProvide ClassName : " + this.criteriaprovider.getClass().getName() + ", TableName: " + tableName + ", LoginName: " + loginName);

            if (this.criteriaprovider.isTableToBeIncluded(tableName, loginName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The caller passes the statement lowercased. Built-in prefixes skip schema creation and
     * removal, privilege changes, timetable updates and ANALYZE. Configured prefixes are
     * lowercased and blank ones ignored; for example, a setting of "optimize,flush" skips
     * "optimize table t". Only the start of the statement is compared.
     */
    private boolean isExcludeQuery(String query)
    {
        if ((query.startsWith("create schema")) || (query.startsWith("create database")) || (query.startsWith("drop database")) || (query.startsWith("drop schema")) || (query.startsWith("grant")) || (query.startsWith("revoke")) || (query.startsWith("update timetable")) || (query.startsWith("analyze")))
        {
            return true;
        }
        if (Objects.nonNull(this.excludeQueries)) {
            for (String excludeQuery : this.excludeQueries) {
                if (!excludeQuery.trim().isEmpty()) {
                    if (query.startsWith(excludeQuery.toLowerCase())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the first row of the job's position table: column one is the file name, column two the
     * position. It reads from the intermediate node when one is set, otherwise from the
     * destination cluster. An empty result makes get(0) throw.
     */
    private void setBinlogPos() throws Exception
    {
        List<String> masterStatus = null;
        if (Objects.nonNull(this.intermediateNodeIp)) {
            Connection destConnection = null;
            try {
                destConnection = DBUtil.getConnection("MYSQL", this.intermediateNodeIp, this.destRootPassword);
                MoveDataspaceUtil.execute("USE " + this.destSchema, destConnection);
                masterStatus = (List) MoveDataspaceUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.selectMoveDsBinlogPosTable", new Object[]{this.refZacId, this.jobID}), 2, destConnection).get(0);
            } finally {
                DBUtil.safeClose(null, null, destConnection);
            }
        }
        else {
	    Connection destCon = null;
            try {
	        destCon = this.getDesClustertMysqlCon();
                masterStatus = (List) MoveDataspaceUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.selectMoveDsBinlogPosTable", new Object[]{this.refZacId, this.jobID}), 2, destCon).get(0);
            }
	    finally {
	        DBUtil.safeClose(null, null, destCon);
	    }
        }

        this.file = masterStatus.get(0);
        this.position = Long.valueOf(Long.parseLong(masterStatus.get(1)));
    }

    /**
     * With a timeout, the client reads events in its own thread, and this call waits up to 3
     * seconds for the connection to come up.
     */
    void connect() throws Exception {
        try {
            this.client.connect(3000L);
        } catch (Exception e) {
            LOGGER.info("Error while connecting to binlog. login names: " + this.loginNames + " destination schema " + this.destSchema + " jobId: " + this.jobID);

            throw e;
        }
    }

    private void disconnect() throws IOException
    {
        if ((this.client != null) && (this.client.isConnected())) {
            this.client.disconnect();
        }
    }

    /**
     * Replaces each criteria column reference with the row's value and evaluates the result.
     * "`Foo`.`OWNER`" becomes "`OWNER`", which is uppercased to find its table index; the bit
     * count then gives its row position. For example, "(`Foo`.`OWNER` = 5)" with OWNER 5 becomes
     * "(5 = 5)" and is evaluated locally. Text containing quotes or EXISTS is run as a SELECT on
     * the source instead. A criteria column missing from the event raises NonFatalException.
     */
    private boolean checkRange(Object[] row, TableInfo table, BitSet inclClmn) throws Exception
    {
        boolean result = false;
        String criteria = table.getCriteria();
        List<String> criteriaColumns = table.getCriteriaColumns();
        for (String columnName : criteriaColumns) {
            String column = columnName.substring(columnName.indexOf(".") + 1);
            // A column missing from the list gives -1, and BitSet.get then throws
            // IndexOutOfBoundsException.
            int columnIndex = table.getClmnNamesWithBackQuotes().indexOf(column.toUpperCase());
            if (inclClmn.get(columnIndex)) {
                int bitIndex = getIncludeClmnIndex(inclClmn, columnIndex);
                criteria = criteria.replace(columnName, getRhsValue(row[bitIndex]));
            }
            else {
                throw new AbstractMoveDataspace.NonFatalException("No event data for " + columnName);
            }
        }
        if (!criteria.contains("'") && !criteria.contains("\"") && !criteria.toUpperCase().contains("EXISTS")) {
            result = CriteriaEvaluator.evaluate(criteria);
        }
        else {
            initsrcConnection();
            result = MoveDataspaceUtil.getResultBoolean(this.srcNodeCon, this.srcSchema, "SELECT " + criteria);
        }
        return result;
    }

    /**
     * Counts the set bits below position, which is that column's index in a row array holding only
     * included columns: bits {0, 2, 3} and position 3 give 2.
     */
    private static int getIncludeClmnIndex(BitSet inclClmn, int position) {
        int index = 0;
        for (int val = 0; val < position; val++) {
            if (inclClmn.get(val)) {
                index++;
            }
        }
        return index;
    }

    /**
     * Splits the criteria on parentheses and spaces, keeping the delimiters, and records each
     * distinct token containing the backquoted table name, such as "`Foo`.`OWNER`", for checkRange
     * to substitute. The criteria is returned unchanged, and null passes through.
     */
    private String parseCriteriaColumns(TableInfo table, String criteria) {
        if (Objects.isNull(criteria)) {
            return criteria;
        }
        StringTokenizer tokenizer = new StringTokenizer(criteria, "( )", true);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if ((token.contains("`" + table.getTableName() + "`")) && (!table.getCriteriaColumns().contains(token))) {
                table.getCriteriaColumns().add(token);
            }
        }
        return criteria;
    }

    /**
     * Null becomes NULL, and byte[] is decoded with the platform charset and quoted; any other
     * value is inlined as its toString. A byte value therefore always sends checkRange to the
     * source database, because it adds a quote.
     */
    private static String getRhsValue(Object val)
    {
        String rhs;
        if (Objects.isNull(val)) {
            rhs = " NULL ";
        } else {
            if ((val instanceof byte[])) {
                rhs = escapeChar(new String((byte[]) val));
            } else {
                rhs = val.toString();
            }
        }
        return rhs;
    }

    /**
     * Wraps the string in single quotes. Single quotes are doubled, and backslash, newline,
     * carriage return and Ctrl-Z get backslash escapes; any other character is copied unchanged.
     * For example, it's becomes 'it''s' and a\b becomes 'a\\b'.
     */
    public static String escapeChar(String str)
    {
        int stringLength = str.length();

        StringBuilder buf = new StringBuilder((int) (str.length() * 1.1D));

        buf.append('\'');

        for (int i = 0; i < stringLength; i++) {
            char c = str.charAt(i);

            switch (c) {
                case '\n':
                    buf.append('\\');
                    buf.append('n');

                    break;
                case '\r':
                    buf.append('\\');
                    buf.append('r');

                    break;
                case '\032':
                    buf.append('\\');
                    buf.append('Z');

                    break;
                case '\'':
                    buf.append('\'');
                    buf.append('\'');

                    break;
                case '\\':
                    buf.append('\\');
                    buf.append('\\');

                    break;
                default:
                    buf.append(c);
            }

        }

        buf.append('\'');

        return buf.toString();
    }

    /**
     * Loads the recorded template ownership first, so addTemplateInstances inserts include rows
     * only for instances not yet recorded. It then walks the MetaPersistence, module and SQGen
     * data dictionaries. Template definitions get their handler stored and their instances added;
     * all other tables become system tables, except SARStats, ISUQueryExecutionTracker, and
     * FeatureDetails unless every login name starts with sas_cluster_space_.
     */
    private void setIncludeTables(Connection destCon) throws Exception {
        Object obj = null;
        try {
            List<List<String>> tempTablesVsIds = MoveDataspaceUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getMoveDsInclTables", new Object[]{this.refZacId, AbstractMoveDataspace.joiner(",", this.userDomainIds), 2}), 2, destCon);
            for (List<String> tempTableVsId : tempTablesVsIds) {
                if (this.templateTables.containsKey(tempTableVsId.get(0))) {
                    ((List) this.templateTables.get(tempTableVsId.get(0))).add(Long.valueOf(Long.parseLong(tempTableVsId.get(1))));
                } else {
                    this.templateTables.put(tempTableVsId.get(0), new ArrayList(Arrays.asList(new Long[]{Long.valueOf(Long.parseLong(tempTableVsId.get(1)))})));
                }
            }

            // Sets the thread-local context for metadata access before the data dictionaries are
            // read.
            SASThreadLocal.setThreadLocalForMetaDataAccess();
            List<String> tableModules = SASUtil.getModuleNames();
            tableModules.add(0, "MetaPersistence");
            tableModules.add("SQGen");

            List<String> tables = new ArrayList<>();
            for (String moduleName : tableModules) {
                DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);

                if (datadic != null) {
                    List<TableDefinition> tableNames = datadic.getTableDefinitions();
                    for (Iterator tableIterator = tableNames.iterator(); tableIterator.hasNext(); ) {
                        TableDefinition tableDef = (TableDefinition) tableIterator.next();
                        String tName = tableDef.getTableName();
                        if (tableDef.isTemplate()) {
                            TemplateMetaHandler tmh = MetaDataUtil.getTemplateHandler(datadic.getName());
                            this.templateTableDef.put(tName, tmh);
                            addTemplateInstances(tmh, tName, destCon);
                        } else {
                            tables.add(tName);
                        }
                    }
                }
            }
            tables.remove("SARStats");
            for (String loginName : this.loginNames) {
                if (!loginName.startsWith("sas_cluster_space_")) {
                    tables.remove("FeatureDetails");
                }
            }
            tables.remove("ISUQueryExecutionTracker");
            this.systemTables.addAll(tables);
        } finally {
            if (Objects.nonNull(obj)) {
                SASThreadLocal.setThreadLocal(obj);
            }
        }
    }

    /**
     * Re-reads instances of every known template so a table created after start can be recognised;
     * new pairs are inserted through destConn inside the current transaction.
     */
    private boolean refreshAndCheckTemplateTables(String tableName) throws Exception {
        if (!this.templateTableDef.isEmpty()) {
            for (String tName : this.templateTableDef.keySet()) {
                addTemplateInstances(this.templateTableDef.get(tName), tName, this.destConn);
            }

            return this.templateTables.containsKey(tableName);
        }

        return false;
    }

    /**
     * For each user domain, sets that domain's thread-local id so the handler lists its instances.
     * It records each new (instance, id) pair locally and as type 2 include rows; pairs already
     * recorded are skipped, so repeated calls add nothing twice.
     */
    private void addTemplateInstances(TemplateMetaHandler tmh, String tName, Connection destinationConn) throws Exception {
        Object obj = null;
        try {
            for (Iterator userDomainIdIterator = this.userDomainIds.iterator(); userDomainIdIterator.hasNext(); ) {
                long id = ((Long) userDomainIdIterator.next()).longValue();
                List<String> templateTableNames = new ArrayList<>();
                SASThreadLocal.setThreadLocalForSQId(id);
                List<String> templateInstances = tmh.getTemplateTableInstances(tName);
                if (templateInstances != null) {
                    for (String templateTableName : templateInstances) {
                        if (this.templateTables.containsKey(templateTableName)) {
                            if (!((List) this.templateTables.get(templateTableName)).contains(Long.valueOf(id))) {
                                ((List) this.templateTables.get(templateTableName)).add(Long.valueOf(id));
                                templateTableNames.add(templateTableName);
                            }
                        } else {
                            this.templateTables.put(templateTableName, new ArrayList(Arrays.asList(new Long[]{Long.valueOf(id)})));

                            templateTableNames.add(templateTableName);
                        }
                    }
                }
                addTemplateTables(templateTableNames, Long.valueOf(id), destinationConn);
            }
        } finally {
            if (Objects.nonNull(obj)) {
                SASThreadLocal.setThreadLocal(obj);
            }
        }
    }

    /**
     * Setup runs in one transaction on a dedicated cluster connection and is rolled back on
     * failure. readBinlog then starts event delivery, and this thread polls every 30 seconds.
     * Interruption, a listener failure and any setup error all end in a RuntimeException whose
     * cause is stored in binlogParserException, so run() never returns normally.
     */
    public void run()
    {
        Connection destCon = null;
        try {
	    destCon = this.getDesClustertMysqlCon();
            destCon.setAutoCommit(false);

            Map applicationFromSchema = null;
            Map applicationToSchema = null;
            try {
                this.criteriaprovider = SASUserScopingEngine.getCriteriaProviderInstance();
                // Include rows of type 1: the first column is the table name, the second its user
                // domain id.
                this.userTables = MoveDataspaceUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getMoveDsInclTables", new Object[]{this.refZacId, AbstractMoveDataspace.joiner(",", this.userDomainIds), 1}), destCon, 1, 2);

                setIncludeTables(destCon);
                String exclQueries = Configuration.getString("sas.movedataspace.excludequeries");
                this.excludeQueries = ((Objects.nonNull(exclQueries)) && (!exclQueries.trim().isEmpty()) ? exclQueries.split(",") : null);

		// Tables excluded up front; the defaults are also removed from the system tables in
		// setIncludeTables.
		String[] excltables = Configuration.getString("sas.movedataspace.excludetables", "SARStats,ISUQueryExecutionTracker").split(",");
		for (String tableName : excltables) {
                    this.excludeTables.add(tableName);
                }
                applicationFromSchema = AccountImportExport.getApplicationDetails(this.fromCustomerId, null, null);
                applicationToSchema = MoveDataspaceUtil.getApplicationDetails(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.GetApplicationDetails"), destCon, 2, 1);

                destCon.commit();
            } catch (Exception ex) {
                destCon.rollback();
                throw ex;
            }

            // Differing application details switch on the APPL_ID rewrite in setValues.
            if (!applicationToSchema.equals(applicationFromSchema)) {
                this.applicationIdDiff = true;
                this.oldToNewApplicationId = AccountImportExport.getOldToNewApplicationMapping(applicationFromSchema, applicationToSchema);
            }
            readBinlog();

            while (!isInterrupted()) {
                // A disconnect is only logged; the loop keeps polling for a stored failure or an
                // interrupt.
                if (!this.client.isConnected()) {
                    LOGGER.info("Binlog parser disconnected, login names: " + this.loginNames + " destination schema " + this.destSchema + " jobId: " + this.jobID);
                }

                if (this.isBinlogClientFailed) {
                    throw new Exception("BinlogClient Failed Ex : " + this.binlogParserException.getMessage(), this.binlogParserException);
                }

                Thread.sleep(30000L);
            }
            String msg = "Binlog parser interupted for job id " + this.jobID + ", users " + this.loginNames;

            LOGGER.log(Level.INFO, msg);
            throw new Exception(msg);
        } catch (Exception ex) {
            String msg = "Exception while invoking binlog parser. Ex: " + ex;
            LOGGER.info(msg + " for user(s) : " + this.loginNames);
            try {
                disconnect();
            } catch (IOException e1) {
                LOGGER.info("Exception while disconnecting binlog client.");
            }
            this.binlogParserException = ex;
            throw new RuntimeException(ex);
        } finally {
            // Closes the replay, setup and source connections whichever way the method exits.
            DBUtil.safeClose(null, this.destStmt, this.destConn);
	    DBUtil.safeClose(null, null, destCon);
            DBUtil.safeClose(null, null, this.srcNodeCon);
        }
    }

    /**
     * All keys except intermediateNodeIP and isMockMoveds are required; a missing key makes the
     * JSONObject getters throw JSONException.
     */
    public BinlogParser(JSONObject details, List<String> loginNames, List<Long> userDomainIds) {
        this.userDomainIds = Objects.requireNonNull(userDomainIds);
        this.loginNames = Objects.requireNonNull(loginNames);
        this.destSchema = Objects.requireNonNull(details.getString("destSchema"));
        this.destClusterIP = Objects.requireNonNull(details.getString("destClusterIP"));
        this.srcNodeIP = Objects.requireNonNull(details.getString("srcNodeIP"));
        this.srcSchema = Objects.requireNonNull(details.getString("srcSchema"));
        this.rootPassword = Objects.requireNonNull(details.getString("srcRootPassword"));
        this.destRootPassword = Objects.requireNonNull(details.getString("destRootPassword"));
        this.refZacId = Objects.requireNonNull(Long.valueOf(details.getLong("refZacId")));
        this.intermediateNodeIp = details.optString("intermediateNodeIP", null);
        this.jobID = Objects.requireNonNull(Long.valueOf(details.getLong("JOBID")));
        this.isMockMoveds = details.optBoolean("isMockMoveds");
        this.fromCustomerId = Objects.requireNonNull(Long.valueOf(details.getLong("fromCustomerId")));
    }

    /**
     * Opens a new cluster connection on each call with the destination schema as its catalog and
     * READ_COMMITTED isolation; the caller owns and closes it.
     */
    private Connection getDesClustertMysqlCon() throws Exception {
        Connection destCon = null;
        try {
	    destCon = DBUtil.getConnection("MYSQL", this.destClusterIP, this.destRootPassword);
	    destCon.setCatalog(this.destSchema);
	    destCon.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
	    return destCon;
	}
	catch(Exception ex) {
	    DBUtil.safeClose(null, null, destCon);
            LOGGER.log(Level.SEVERE, "Error in setting destination mysql connection for job id (" + this.jobID + ").", ex);
            throw ex;
	}
    }

    public long getEventTimeStamp() {
        return this.eventTimeStamp;
    }

    public String getBinlogFile()
    {
        if (Objects.nonNull(this.client)) {
            return this.client.getBinlogFilename();
        }
        return null;
    }

    /**
     * This is the client's current read position, which can be ahead of the last committed one; it
     * is 0 before readBinlog creates the client.
     */
    public Long getBinlogPosition()
    {
        if (Objects.nonNull(this.client)) {
            return Long.valueOf(this.client.getBinlogPosition());
        }
        return Long.valueOf(0L);
    }
}
