/*
 * Holds only static constants and one nested enum, with no logic. The constants are status
 * phrases, camel-case names, dotted names under com.adventnet.sas, SQL keyword and identifier
 * fragments, integer codes and a fixed list of table names. Nothing here links these groups to
 * each other, so a changed value alters behaviour wherever other code compares or concatenates it.
 */
package com.adventnet.sas.moveds;

import java.util.Arrays;
import java.util.List;

public class MoveDataspaceConstants {

    /**
     * These are plain phrases with spaces; comparing them with equals is sensitive to case and
     * spacing, so any copy of the text must match exactly.
     */
    public static final String DUMP_RESTORE_PROCESS_FAILED = "dump restore process failed";
    public static final String DUMP_RESTORE_PROCESS_RUNNING= "dump restore process running";
    public static final String SERVER_FAILURE_FOR_DUMPIP = "server failure in dump ip";
    public static final String FILE_GENERATION_TRANSFER_FAILED = "file generation and transfer failed";
    public static final String DUMP_RESTORE_START = "dumpRestoreStart";
    public static final String DUMP_RESTORE_END = "dumpRestoreEnd";
    public static final String LAST_MSG="lastMsg";

    public static final String SINGLE_QUOTES = "'";
    public static final String USE = "USE ";
    /**
     * These identifiers are wrapped in MySQL backquotes so they can go straight into SQL text;
     * TABLE_DETAILS and the camel-case names below are not quoted.
     */
    public static final String APPL_ID  = "`APPL_ID`";
    public static final String TABLE_DETAILS  = "TableDetails";
    public static final String TABLE_NAME  = "`TABLE_NAME`";
    public static final String TABLE_ID  = "`TABLE_ID`";
    /**
     * Constant names and their values differ in places: FROM_CUSTOMERID holds fromCustomerId and
     * ROOT_PASSOWORD holds rootPassword, so search for uses by the constant name.
     */
    public static final String DEST_CLUSTER_IP  = "destClusterIP";
    public static final String DEST_SCHEMA  = "destSchema";
    public static final String SRC_SCHEMA  = "srcSchema";
    public static final String SRC_NODE_IP  = "srcNodeIP";
    public static final String SRC_CLUSTER_IP  = "srcClusterIP";
    public static final String INTERMEDIATE_NODE_IP  = "intermediateNodeIP";
    public static final String DEST_ROOT_PASSWORD  = "destRootPassword";
    public static final String FROM_CUSTOMERID  = "fromCustomerId";
    public static final String REF_ZAC_ID  = "refZacId";
    public static final String ROOT_PASSOWORD  = "rootPassword";
    public static final String IS_MOCK_MOVEDS  = "isMockMoveds";
    public static final String ALLOCATED_NODE  = "allocatedNode";

    /**
     * The value ends in an underscore, so a suffix is needed to form a full name; UPDATE_BINLOGPOS
     * follows the same pattern.
     */
    public static final String MOVE_DS_MARKER = "MoveDsMarker_";
    /**
     * Each dotted value names a package, a class and a last segment, and together they span
     * several packages (signup, grid.actions, provisioning.cluster, util and moveds).
     */
    public static final String UPDATE_RETRY_COUNT = "com.adventnet.sas.signup.AccountImportExport.updateRetryCount";
    public static final String CLUSTER_DETAILS_OF_MOVEDATASPACE = "com.adventnet.sas.signup.AccountImportExport.ClusterDetailsOfMoveDataspace";
    public static final String GET_DATASPACE_TO_REVERT = "com.adventnet.sas.grid.actions.GridAction.GetDataspaceToRevert";
    public static final String SECONDS_BEHIND_MASTER = "SECONDS_BEHIND_MASTER";
    public static final String SLAVE_SQL_RUNNING = "SLAVE_SQL_RUNNING";
    public static final String SLAVE_IO_RUNNING = "SLAVE_IO_RUNNING";
    public static final String UPDATED_TIME = "updatedTime";
    public static final String SRC_NODE_ROLE = "srcNodeRole";
    public static final String YES = "Yes";
    public static final String JOBID = "JOBID";
    public static final String ID = "ID";
    public static final String MESSAGE = "MESSAGE";
    public static final String STEP = "STEP";
    /**
     * STEP_KEY differs from STEP only in case, so a case-sensitive map treats them as two separate
     * keys.
     */
    public static final String STEP_KEY = "step";
    public static final String STATUS = "STATUS";
    public static final String ACC_IMPORT_EXPORT = "AccImportExport";

    public static final String DELTA_DURATION= "deltaDuration";
    public static final String SRC_SCHEMA_CUSTOMER_ID = "srcSchemaCId";
    public static final String SRC_ROOT_PASSWORD = "srcRootPassword";
    public static final String GET_MASTER_ID_FROM_IP = "com.adventnet.sas.moveds.AbstractMoveDataspace.getMasterIdFromIP";
    public static final String GET_ACC_IMPORT_EXPORT_DETAILS = "com.adventnet.sas.moveds.BinlogParser.getAccImportExportDetails";
    public static final String GET_MASTER_ID = "com.adventnet.sas.signup.DBImportExport.GetSourceMasterId";
    public static final String GET_SCHEMA_NAME = "com.adventnet.sas.signup.DBImportExport.GetSourceSchemaName";
    public static final String SHOW_SLAVE_STATUS = "com.adventnet.sas.provisioning.cluster.ClusterMonitor.showslavestatus";
    public static final String SHOW_MASTER_STATUS = "com.adventnet.sas.moveds.MysqlMoveDataspace.showMasterStatus";
    public static final String FETCH_TIME_TABLE_LAG = "com.adventnet.sas.moveds.BinlogParser.fetchTimeTableLag";
    public static final String IS_TABLE_PRESESNT = "com.adventnet.sas.util.MigrationUtil.ShowTables";
    public static final String DELETE_MOVEDS_INCL_TABLE = "com.adventnet.sas.moveds.BinlogParser.deleteMoveDsInclTable";
    public static final String MASTER_HOST = "MASTER_HOST";
    /**
     * These fragments are padded on both sides, so they can be joined between words with no extra
     * spacing: WHERE + "x" + EQUAL + QMARK gives " WHERE x =  ? ".
     */
    public static final String AND = " AND ";
    public static final String WHERE = " WHERE ";
    public static final String SET = " SET ";
    public static final String COMMA = " , ";
    public static final String QMARK = " ? ";
    public static final String EQUAL = " = ";
    public static final String ISNULL = " IS NULL ";
    public static final String UPDATE = " UPDATE ";
    /**
     * SELECT, DELETE_FROM and INSERT_INTO have only a trailing space, so they can open a
     * statement.
     */
    public static final String SELECT = "SELECT ";
    public static final String SEMICOLON = " ; ";
    public static final String BACK_QUOTE = "`";
    public static final String OPEN_PARANTHESES = "(";
    public static final String CLOSE_PARANTHESES = ")";
    /**
     * VALUES has a leading space only, so INSERT_INTO + "t" + VALUES + OPEN_PARANTHESES gives
     * "INSERT INTO t VALUES(".
     */
    public static final String VALUES= " VALUES";
    public static final String DELETE_FROM = "DELETE FROM ";
    public static final String INSERT_INTO = "INSERT INTO ";
    public static final String NULL = " NULL ";
    public static final String POSITION = " `position` ";
    public static final String FILENAME = " `fileName` ";
    /**
     * USER_TABLE and TEMPLATE_TABLE are a separate pair from the status codes, although 1 also
     * equals GOINGTOSTART below.
     */
    public static final int USER_TABLE = 1;
    public static final int TEMPLATE_TABLE = 2;
    public static final String UPDATE_BINLOGPOS = "UPDATE MoveDsBinlogPos_";
    public static final String SELECT_MOVEDS_BINLOGPOS_TABLE = "com.adventnet.sas.moveds.BinlogParser.selectMoveDsBinlogPosTable";
    public static final String CREATE_MOVEDS_INCLTABLE = "com.adventnet.sas.moveds.BinlogParser.createMoveDsInclTable";
    public static final String INSERT_MOVEDS_INCLUDE_TABLE = "com.adventnet.sas.moveds.BinlogParser.insertMoveDsInclTable";
    public static final String UPDATE_MOVEDS_INCLUDE_TABLE = "com.adventnet.sas.moveds.BinlogParser.updateMoveDsInclTable";
    public static final String GET_COLUMN_DETAILS = "com.adventnet.sas.moveds.BinlogParser.getColumnDetails";
    public static final String GET_MOVEDS_INCL_TABLES = "com.adventnet.sas.moveds.BinlogParser.getMoveDsInclTables";
    public static final String GET_COLUMN_DETAILS_AS_STRING = "com.adventnet.sas.moveds.BinlogParser.getColumnDetailsAsString";
    public static final String SET_GROUP_CONCAT_MAX_LEN = "com.adventnet.sas.moveds.AbstractMoveDataspace.setGroupConcatMaxLen";
    /**
     * The status codes rise in declaration order from 1 to 9, and none of them uses 2.
     */
    public static final int GOINGTOSTART = 1;
    public static final int DUMPRESTORECOMPLETED = 3;
    public static final int USERDOMAINUPDATED = 4;
    public static final int UNLOCKACCOUNTS = 5;
    public static final int FINISHED = 6;
    public static final int REVERTED = 7;
    public static final int SUSPENDED = 8;
    public static final int SUSPENDED_MAIL_SENT = 9;

    /**
     * These are boxed Integers, so compare them with equals rather than ==.
     */
    public static final Integer JOBS_LOCK_STATUS = 0;
    public static final Integer JOBS_UNLOCK_STATUS = 1;
    public static final String IS_SUSPENDED = "isSuspended";
    public static final String MYSQL = "MYSQL";
    public static final String CHECKTABLES = "checktables";
    /**
     * TABLES_EXT includes its dot, so appending it to a base name needs no separator.
     */
    public static final String TABLES_EXT = ".tables";
    public static final String SAS = "SAS";
    public static final String SAS_TEMP = "SAS_TEMP";
    public static final String GET_TEMPLATE_INSTANCES = "com.adventnet.sas.moveds.AccountImportExport.getTemplateInstances";
    /**
     * Arrays.asList gives a fixed-size list: set works, but add or remove throws
     * UnsupportedOperationException. Because the list is public, any set call changes it for every
     * reader.
     */
    public static final List<String> SAS_CLUSTER_SPACE_TABLES = Arrays.asList("ExportQueue", "ExportContextDetails", "ExportContextMapping", "ScheduleInfo", "FeatureDetails");
    public static final String GET_MOVE_DS_CROSS_GRID_DETAILS = "com.adventnet.sas.moveds.MoveDsCrossGrid.getMoveDsCrossGridDetails";

    /**
     * ordinal() and compareTo follow declaration order, so reordering these five constants changes
     * the results of both.
     */
    public enum MoveDsJobsOps {
        JOBS_LOCK,
        JOBS_REMAP_TO_DEST,
        JOBS_REMAP_TO_SOURCE,
        DEST_JOBS_UNLOCK,
        SRC_JOBS_UNLOCK
    }
}
