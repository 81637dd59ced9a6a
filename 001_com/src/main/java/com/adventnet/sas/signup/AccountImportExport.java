/*
 * Moves one dataspace, identified by its user-domain id, from the schema of one customer cluster
 * to another, and tracks progress in an AccImportExport row whose STATUS column advances one step
 * at a time. A move is registered, its account is locked, and a per-table dump list is written to
 * files and copied to the dump host. A shell command then exports and imports the data,
 * UserDomains is remapped to the destination customer, and finally the account is unlocked. Each
 * step method reads the row again and refuses to run unless the previous status is present, so a
 * move can resume from any step. Thread-local scoping is swapped for scoped reads and restored in
 * finally blocks. When run as a scheduled job, failures are retried, reverted or reported
 * according to the text of the exception.
 */
package com.adventnet.sas.signup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.persistence.metadata.util.TemplateMetaHandler;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.adventnet.sas.moveds.AbstractMoveDataspace;
import com.adventnet.sas.moveds.MoveDataspaceConstants;
import com.adventnet.sas.moveds.MoveDataspaceUtil;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.ExecutionException;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;
import com.zoho.scheduler.RunnableJob;
import com.zoho.scheduler.SGSchedulePopulator;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Scheduled job form of the move: run fills the instance fields from the job's row, then drives
 * the steps. The static methods can also be called directly, which takes the synchronous path
 * under DEFAULT_JOBID.
 */
public class AccountImportExport implements RunnableJob {

    private static final Logger LOGGER = Logger.getLogger(AccountImportExport.class.getName());

    /**
     * STATUS values kept in AccImportExport. lockAccount moves 1 to 2, the offline dump path moves
     * 2 to 3, updateUserDomains moves 3 to 4 and unLockAccountAndFinish moves 4 to 6, while a
     * revert writes 7 from any state. sendFailureMail indexes its label array by these numbers, so
     * values and labels must stay in step.
     */
    static final int GOINGTOSTART = 1;
    public static final int LOCKEDACCOUNT = 2;
    static final int DUMPRESTORECOMPLETED = 3;
    static final int USERDOMAINUPDATED = 4;
    static final int UNLOCKACCOUNTS = 5;
    static final int FINISHED = 6;
    public static final int REVERTED  = 7;
    /**
     * Compared in generateCommand with the configured criteria provider class. A null setting also
     * counts as the default provider.
     */
    private static final String DEFAULTCRITERIAPROVIDER = "com.adventnet.sas.signup.SASCriteriaProvider";
    /**
     * File extension for the check-and-create table list copied to the dump host as
     * "<id>.checktables".
     */
    private static final String CHECKTABLES = "checktables";
    /**
     * Column names passed into the getMoveDSClusterCount query, so the same query counts pending
     * moves per source or per destination cluster.
     */
    private static final String FROMCUSTOMERID = "FROMCUSTOMERID";
    private static final String TOCUSTOMERID = "TOCUSTOMERID";
    /**
     * A job id equal to this value selects the synchronous path, where the export command runs and
     * is waited on. Any other id selects the polled path, which probes marker files on the dump
     * host.
     */
    public static final Long DEFAULT_JOBID = 1L;

    /**
     * Tokens echoed by the probe command in doUserImportExport when the start, error or end marker
     * file exists or when the export process is running. runExportImport tests the probe output
     * with contains().
     */
    private static final String START_MOVEDS_FILE_EXIST = "11";
    private static final String ERR_MOVEDS_FILE_EXIST = "22";
    private static final String END_MOVEDS_FILE_EXIST = "33";
    private static final String MOVEDS_PROCESS_EXIST = "44";
    /**
     * handleException decides between waiting, reverting and retrying by searching exception
     * messages for these phrases, so changing their text changes that routing.
     */
    private static final String DUMP_RESTORE_PROCESS_FAILED = "dump restore process failed";
    private static final String DUMP_RESTORE_PROCESS_RUNNING = "dump restore process running";
    private static final String SERVER_FAILURE_FOR_DUMPIP = "server failure in dump ip";
    private static final String FILE_GENERATION_TRANSFER_FAILED = "file generation and transfer failed";
    /**
     * Both application messages are raised by getOldToNewApplicationMapping and are matched in
     * handleException, which reverts the move when retries run out.
     */
    private static final String APPLICATION_DIFFERENCE = "Problem in the database. Applications present in from and to databases are not same.";
    private static final String APPLICATION_COUNT_DIFFERENCE = "Problem in the database. Number of applications present in from and to databases is not same";

    public static final long ADMIN_USERDOMAINID = 1;
    public static final long REFERENCE_USERDOMAINID = 2;

    /**
     * Filled from the job row in run and read by handleException, updateExceptionMessage and
     * sendFailureMail. retryCount is decremented locally on each generic failure.
     */
    private Long jobID;
    private Long id;
    private Long toCustomerId;
    private int retryCount;
    private String loginName;
    private String dumpIp;
    /**
     * Static, shared across jobs and keyed by login name. doUserImportExport joins the set for a
     * login into the ".checktables" file and clears that set after the file is copied.
     */
    public static HashMap<String,HashSet<String>> loginNameVsCreateTables = new HashMap<>();

    /**
     * Registers a move with the default job id, taking the dump IP from the source cluster's
     * slave.
     */
    public static void addImportExportDataDetails(Long id,Long toCustomerId,String loginName) throws Exception
    {
        addImportExportDataDetails(id,toCustomerId,loginName, DEFAULT_JOBID, true);
    }
    /**
     * Validates and inserts the AccImportExport row for a move. It fails if a move is already
     * pending for the login, or if the destination or source cluster already has its quota of
     * pending moves. The source customer id is derived from the user domain, and the dump IP is
     * taken from the slave or the master of the source cluster.
     */
    public static void addImportExportDataDetails(Long id,Long toCustomerId,String loginName, Long jobId, boolean isSlave) throws Exception
    {
        // Single quotes in the login are doubled so they stay inside the SQL string literal. A
        // null login is concatenated as the text null inside quotes.
        String checkDs = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetDataspaceToRevert")+" and LOGINNAME = '"+(loginName == null ? null : loginName.replace("'", "''"))+"'";
        if( DBUtil.hasResult(checkDs) )
        {
            throw new Exception("Dataspace movement is already in progress for the account "+loginName);
        }
        String sql = QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.CustomerIdFromUserDomainsForAddMoveDataspaceDetails",id);
        Long fromCustomerId = DBUtil.getResultSetAsLong(sql);
        // The source limit is twice the destination limit. With a configured value of 3, a fourth
        // pending move into one destination is rejected, as is a seventh pending move out of one
        // source cluster.
        int maxDestClusterCount = Integer.parseInt(Configuration.get("max-concurrent-moveds-dest"));
        int maxSrcClusterCount = maxDestClusterCount * 2;
        sql = QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.getMoveDSClusterCount",TOCUSTOMERID,toCustomerId);
        long pendingClusterCount = DBUtil.getResultSetAsLong(sql);
        // The check uses >=, so reaching the limit already blocks the next move.
        if(pendingClusterCount >= maxDestClusterCount)
        {
            throw new Exception("More than "+maxDestClusterCount+ " dataspace can not be moved simultaneously to the same destination cluster for the account "+loginName+". Try again later!");
        }
        sql = QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.getMoveDSClusterCount",FROMCUSTOMERID,fromCustomerId);
        pendingClusterCount = DBUtil.getResultSetAsLong(sql);
        if(pendingClusterCount >= maxSrcClusterCount)
        {
            throw new Exception("More than "+maxSrcClusterCount+ " dataspace can not be moved simultaneously from the same source cluster for the account "+loginName+". Try again later!");
        }

        // The IP stored as DUMPIP is where the export runs for scheduled jobs. doUserImportExport
        // reads it back as exportClusterIP.
        String masterOrSlaveIp = null;
        DataObject dObj = DataAccess.constructDataObject();
        Row r = new Row("AccImportExport");
        r.set("ID", id);
        r.set("FROMCUSTOMERID",fromCustomerId);
        r.set("TOCUSTOMERID", toCustomerId);
        r.set("LOGINNAME", loginName);
        if(isSlave){
            masterOrSlaveIp = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.SlaveDetailsOfMoveDataspace",fromCustomerId),1);
        }
        else {
            masterOrSlaveIp = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.MasterDetailsOfMoveDataspace",fromCustomerId),1);
        }

        r.set("DUMPIP",masterOrSlaveIp);
        r.set("JOBID",jobId);
        // ADDED_TIME is stored in epoch milliseconds.
        r.set("ADDED_TIME", System.currentTimeMillis());
        dObj.addRow(r);
        SASPersistenceUtil.getPersistence().add(dObj);
    }
    /**
     * Fetches the move row by user-domain id and destination customer id. Callers take getFirstRow
     * from the result, so they rely on the row existing.
     */
    public static DataObject getAccountImportExportDetails(Long id,Long customerId) throws Exception
    {
        Row r = new Row("AccImportExport");
        r.set("ID", id);
        r.set("TOCUSTOMERID", customerId);
        return DataAccess.get("AccImportExport", r);
    }
    /**
     * Acts only when the status is still GOINGTOSTART, so calling it again after the lock leaves
     * the row unchanged and returns without error.
     */
    public static void lockAccount(Long id,Long customerId)throws Exception
    {
        DataObject dObj = getAccountImportExportDetails(id, customerId);
        Row row = dObj.getFirstRow("AccImportExport");
        int status = (int)row.get("STATUS");
        if(status == GOINGTOSTART)
        {
            // The user is logged off before the status moves to LOCKEDACCOUNT, and that status is
            // written through the Persistence-NT bean rather than the default persistence.
            ImportExportUtil.logOffUserAndlockAccount(id);
            updateStatus(dObj,LOCKEDACCOUNT,true);
        }
    }

    /**
     * Defaults the job id, which routes the dump through the synchronous path.
     */
    public static void doUserImportExport(Long id ,Long toCustomerId, boolean onSlave) throws Exception {
        doUserImportExport(id,toCustomerId,onSlave, DEFAULT_JOBID);
    }
    /**
     * Passes no online move object, so the LOCKEDACCOUNT precondition applies and the status is
     * advanced at the end.
     */
    public static void doUserImportExport(Long id ,Long toCustomerId, boolean onSlave, Long jobID) throws Exception {
        doUserImportExport(id, toCustomerId, onSlave, jobID, null);
    }
    /**
     * Builds the table dump lists for one move, copies them to the dump host and runs or polls the
     * export/import command. When application ids differ between the schemas, it then re-inserts
     * TableDetails rows with remapped APPL_ID values in the destination scope. When onlineMoveds
     * is non-null, the lock check and the status update are skipped and progress is reported
     * through that object instead.
     */
    public static void doUserImportExport(Long id ,Long toCustomerId, boolean onSlave, Long jobID, AbstractMoveDataspace onlineMoveds) throws Exception {
        DataObject dObj = getAccountImportExportDetails(id, toCustomerId);
        Row row = dObj.getFirstRow("AccImportExport");
        int status = (int)row.get("STATUS");
        Long fromCustomerId = (Long)row.get("FROMCUSTOMERID");
        String loginName = (String)row.get("LOGINNAME");
        String exportClusterIP = (String)row.get("DUMPIP");
        // The database type decides the line format: PostgreSQL lines use '#'-separated fields,
        // and other types use dump options.
        String dbtype = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.getDBName",id), 1);
        dbtype = dbtype != null ? dbtype.trim() : dbtype;
        boolean postgres_db = "POSTGRES".equalsIgnoreCase(dbtype);
        String rootPassword = Configuration.decryptAndGet("mysql-root-password");
        // The offline path requires the account to be locked first. The online path only logs
        // progress, and checks replication on the destination when an intermediate node is used.
        if (Objects.isNull(onlineMoveds)) {
            if(status != LOCKEDACCOUNT){
                throw new Exception("Locking of accounts is not yet complete. Please check");
            }
        } else {
            onlineMoveds.updateMsg("Account Export Import started");
            if(Objects.nonNull(onlineMoveds.intermediateNodeIp)) {
                onlineMoveds.checkDestReplication(onlineMoveds.destClusterIP);
            }
        }
        // Takes the first row of a two-column result: the export schema name, then its id. An
        // empty result makes get(0) throw.
        List<String> exportSchemaDetails = (List) DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.DestSchemaOfSpecificIdForMoveDataspace",id),2).get(0);
        String exportSchemaName = exportSchemaDetails.get(0);
        String exportSchemaId = exportSchemaDetails.get(1);
        Object obj = null;
        DataObject tableDetails=null;
        // Online moves read TableDetails directly from the export node. Offline moves read it
        // through a thread local scoped to the dataspace id, and the previous scope is restored in
        // the finally block.
        if(Objects.nonNull(onlineMoveds)) {
            tableDetails = MoveDataspaceUtil.getTableDetails(exportClusterIP,rootPassword,exportSchemaName,id);
        } else {
            try{
                obj = SASThreadLocal.setThreadLocalForSQId(id);
                tableDetails = DataAccess.get("TableDetails", (Criteria) null);
            }finally {
            SASThreadLocal.setThreadLocal(obj);
             }
        }

        LOGGER.info("tableDetails first $$$$$$ "+tableDetails);
        boolean userTables = true;

        // With no TableDetails rows, application mapping is skipped, no TableDetails entries reach
        // the dump or create lists, and the remap at the end is skipped.
        if(tableDetails.isEmpty())
        {
            userTables = false;
        }

        Map application_from_schema = null;
        Map application_to_schema = null;
        Map oldToNewApplicationId = null;
        boolean applicationIdDiff = false;
        // Both maps go from application name to id. A mock move reads the destination from its own
        // master id and schema. When the maps differ, the old-to-new id mapping is built, and that
        // fails unless every source name exists in the destination.
        if(userTables)
        {
            application_from_schema = getApplicationDetails(fromCustomerId,null,null);
            application_to_schema = Objects.nonNull(onlineMoveds) && onlineMoveds.isMockMoveds ? getApplicationDetails(null, onlineMoveds.destMasterID, onlineMoveds.destSchema):getApplicationDetails(toCustomerId,null,null);
            //checking if both the maps are not same
            if(!application_to_schema.equals(application_from_schema))
            {
                // Applications not matching
                applicationIdDiff=true;
                oldToNewApplicationId = getOldToNewApplicationMapping(application_from_schema,application_to_schema);
            }
        }
        LOGGER.info("applicationIdDiff "+applicationIdDiff);
        String server_home = com.zoho.conf.Configuration.getString("app.home");
        String importClusterIP = null;
        String dumpOption = "";
        // With an intermediate node, the data is imported there and triggers are skipped in the
        // dump. Otherwise a mock move imports into its own destination IP, and other moves use the
        // cluster of toCustomerId.
        if (Objects.nonNull(onlineMoveds) && Objects.nonNull(onlineMoveds.intermediateNodeIp)) {
            dumpOption = "--skip-triggers";
            importClusterIP = onlineMoveds.intermediateNodeIp;
        } else {
            importClusterIP = Objects.nonNull(onlineMoveds) && onlineMoveds.isMockMoveds
                    ? onlineMoveds.destClusterIP :DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.ClusterDetailsOfMoveDataspace",toCustomerId),1); //NO I18N
        }

        String toSchema= Objects.nonNull(onlineMoveds) && onlineMoveds.isMockMoveds
                ? onlineMoveds.destSchema : DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.DestinationSchema",toCustomerId),1); //NO I18N

        // The command embeds the quoted root password, which the next lines use to cut it out of
        // the process-match text.
        String command = generateCommand(id,toSchema,exportSchemaName,importClusterIP,server_home, jobID, dumpOption);
        String output = null;
        boolean isGenerateFileAndTransfer = true;
        // grepCmd runs from "exportAndImportData" up to the quoted password, so the ps match below
        // never contains the password. The configured command must contain that name before the
        // password, otherwise substring throws.
        int index = command.indexOf(GridUtil.encloseInSingleQuotes(rootPassword));
        StringBuilder cmd;
        String grepCmd = command.substring(command.indexOf("exportAndImportData"), index);
        LOGGER.info("trimmedCMD: "+grepCmd);
        // Only the polled path probes the dump host. Each test echoes its token, and the final
        // echo prints the status of the last test. If the start marker exists or the export
        // process is running, the files were already generated on an earlier run and are not
        // rebuilt. For example, an output of "11 44 0" skips generation.
        if(Objects.nonNull(jobID) && jobID != DEFAULT_JOBID) {
            // Probe the dump node for the start/error/end marker files and a running export process
            cmd = new StringBuilder("").append("test -e ~/exportImport/").append(jobID).append("-start.moveds && echo '").append(START_MOVEDS_FILE_EXIST).append("' ").append("; test -e ~/exportImport/")
                    .append(jobID).append("-err.moveds && echo '").append(ERR_MOVEDS_FILE_EXIST).append("' ").append("; test -e ~/exportImport/")
                    .append(jobID).append("-end.moveds && echo '").append(END_MOVEDS_FILE_EXIST).append("'").append("; ps auxwwww | grep '").append(grepCmd).append("' | grep -qv grep")
                    .append(" && echo '").append(MOVEDS_PROCESS_EXIST).append("'").append("; echo $?");
            output = SASSshUtil.execute (exportClusterIP,cmd.toString());
            if(output.contains(START_MOVEDS_FILE_EXIST) || output.contains(MOVEDS_PROCESS_EXIST)){
                isGenerateFileAndTransfer = false;
            }
        }
        // templateTables collects concrete instances of template tables, and tables collects plain
        // table names across all modules.
        List templateTables = new ArrayList();
        List tables = new ArrayList();
        try {
            if(isGenerateFileAndTransfer) {
                // Files are named after the id under the server home: "<id>.txt" holds every dump
                // line, and the two scope files are filled only for mock moves.
                File file = new File(server_home + File.separator+ id + ".txt");
                PrintWriter pw = new PrintWriter(file);
                File userScopeTableFile = new File(server_home + File.separator+ id + "_userScope.txt");
                PrintWriter userScopPw = new PrintWriter(userScopeTableFile);
                File otherScopeTableFile = new File(server_home + File.separator+ id + "_otherScope.txt");
                PrintWriter otherScopPw = new PrintWriter(otherScopeTableFile);
                obj = null;
                List<String> SASModuleTables = new ArrayList();
                boolean isUserTablesExist = false;
                boolean isCheckAndCreateTables = false;
                PrintWriter pw1;
                try {
                        // Metadata is read under a metadata-access thread local. Template instance
                        // lookups below switch to the dataspace scope and back inside it.
                        obj = SASThreadLocal.setThreadLocalForMetaDataAccess();
                        List tableModules = SASUtil.getModuleNames();
                        // MetaPersistence is put first and SQGen last, so their tables are listed
                        // before and after every other module.
                        tableModules.add(0,"MetaPersistence");
                        tableModules.add("SQGen");

                        LOGGER.log(Level.INFO, "The list of modules : "+tableModules.toString());

                        Iterator moduleIterator = tableModules.iterator();

                        while(moduleIterator.hasNext())
                        {
                            String moduleName = (String)moduleIterator.next();
                            DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);
                            // A module without a data dictionary contributes no tables and is only
                            // logged.
                            if(datadic == null )
                            {
                                LOGGER.log(Level.INFO,"There is no data-dictionary.xml for the module : "+moduleName);
                                continue;
                            }

                            List<TableDefinition> tableNames = datadic.getTableDefinitions();
                            LOGGER.log(Level.INFO,"No. of Tables in the module "+moduleName+" : "+tableNames.size());

                            Iterator<TableDefinition> tableIterator = tableNames.iterator();
                            while(tableIterator.hasNext())
                            {
                                TableDefinition tableDef = tableIterator.next();
                                String tName = tableDef.getTableName();
                                // Tables of the SAS and SAS_TEMP modules are remembered so that
                                // PostgreSQL lines can carry "SAS" as their third field.
                                if("SAS".equalsIgnoreCase(moduleName) || "SAS_TEMP".equalsIgnoreCase(moduleName)) {
                                    SASModuleTables.add(tName);
                                }
                                // A template table is expanded to its instances in the dataspace
                                // scope. In online moves, instances missing on the source node
                                // must exist on the master or the move fails, and only the
                                // source-node instances are dumped. For example, if 3 instances
                                // are listed and 2 are found on the source, the remaining one is
                                // checked on the master and only the 2 are added.
                                if(tableDef.isTemplate())
                                {
                                    Object objec = null;
                                    try {
                                        TemplateMetaHandler tmh = MetaDataUtil.getTemplateHandler(datadic.getName());
                                        LOGGER.info("TemplateMetaHandler for DataDictionary ("+datadic.getName()+") : "+tmh.getClass().getName());
                                        objec = SASThreadLocal.setThreadLocalForSQId(id);
                                        List templateInstances = tmh.getTemplateTableInstances(tName);
                                        LOGGER.info("TemplateInstances for "+tName+" : "+templateInstances);
                                        if(Objects.nonNull(templateInstances) && !templateInstances.isEmpty()) {
                                            if(Objects.nonNull(onlineMoveds)) {
                                                Connection srcNodeCon = null;
                                                try {
                                                    srcNodeCon = DBUtil.getConnection("MYSQL", exportClusterIP, rootPassword);
                                                    List srcNodeTempInstances = MoveDataspaceUtil.getResults(QueryProvider.get("com.adventnet.sas.moveds.AccountImportExport.getTemplateInstances", exportSchemaName, AbstractMoveDataspace.joinerQuotedString(",", templateInstances)), srcNodeCon, 1);
                                                    if (srcNodeTempInstances.size() != templateInstances.size()) {
                                                        // removeAll mutates templateInstances, so the master
                                                        // query and the error message see only the instances
                                                        // missing on the source.
                                                        templateInstances.removeAll(srcNodeTempInstances);
                                                        List tempInstancesMaster = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.moveds.AccountImportExport.getTemplateInstances", exportSchemaName, AbstractMoveDataspace.joinerQuotedString(",", templateInstances)), 1);
                                                        if (tempInstancesMaster.size() != templateInstances.size()) {
                                                            templateInstances.removeAll(tempInstancesMaster);
                                                            throw new Exception("Could not find template table(s) ("+ AbstractMoveDataspace.joinerQuotedString(",",templateInstances) +")");
                                                        }
                                                        templateTables.addAll(srcNodeTempInstances);
                                                    } else {
                                                        templateTables.addAll(templateInstances);
                                                    }

                                                } finally {
                                                    // Only the connection is passed, to close the source
                                                    // node connection in every case.
                                                    DBUtil.safeClose(null, null, srcNodeCon);
                                                }
                                            } else {
                                                templateTables.addAll(templateInstances);
                                            }
                                        }
                                    } finally {
                                        SASThreadLocal.setThreadLocal(objec);
                                    }
                                }
                                else
                                {

                                    // Non-template tables go to the plain dump list and are
                                    // filtered by name below.
                                    tables.add(tName);
                                }
                            }
                        }
                        // When application ids differ, TableDetails is dropped from the plain dump
                        // because its rows are re-added after remapping. SQGeneration is always
                        // dropped because a dedicated line limited to this id is appended later.
                        if(applicationIdDiff){
                            if(!tables.isEmpty()){
                                tables.remove("TableDetails");
                                tables.remove("SQGeneration");
                            }
                        }else{
                            if(!tables.isEmpty()){
                                tables.remove("SQGeneration");
                            }
                        }
                        // These tables are never dumped. FeatureDetails is kept only for logins
                        // starting with "sas_cluster_space_".
                        tables.remove("SB_Applications");
                        tables.remove("SARStats");
                        if(!(loginName.startsWith("sas_cluster_space_"))){
                            tables.remove("FeatureDetails");
                        }
                        tables.remove("ISUQueryExecutionTracker");
                        LOGGER.log(Level.INFO,"Total No. of tables in the list : "+tables.size());
                        CriteriaProvider criteriaprovider =  SASUserScopingEngine.getCriteriaProviderInstance();
                        String returnedCriteria = null;
                        // The MySQL form is a set of mysqldump options writing comma-separated
                        // data without create statements. The PostgreSQL form is
                        // "table#criteria#SAS-flag". For table T with criteria C, the MySQL line
                        // is `-t --tab=. --fields-terminated-by=, --tables T "-wC"` and the
                        // PostgreSQL line is "T#C#" or "T#C#SAS".
                        String criteriaTemplate = "-t --tab=. --fields-terminated-by=, --tables TABLE_NAME";
                        if(postgres_db) {
                            criteriaTemplate = "TABLE_NAME"+"#";
                        }
                        // Extra tables supplied by the criteria provider for this login. They are
                        // dumped in full and added to the create list below.
                        List<String> addTablesToBeIncluded = criteriaprovider.getTablesToBeIncluded(loginName);
                        for(Object tab : tables) {
                            String tableName = (String) tab;
                            // Each table gets its row filter in the dataspace scope. A null filter
                            // means the whole table is dumped.
                            returnedCriteria = formWhereClause(id, tableName, loginName, criteriaprovider);
                            String replacedTemplate;
                            if (returnedCriteria == null) {
                                if (postgres_db) {
                                    // With no criteria on PostgreSQL the middle field is empty,
                                    // for example "T##SAS" for a SAS module table.
                                    replacedTemplate = tableName + "#" + "#"
                                            + (SASModuleTables.contains(tableName) ? "SAS" : "");
                                }
                                else {
                                    replacedTemplate = criteriaTemplate.replaceAll("TABLE_NAME", tableName);
                                    if(Objects.nonNull(onlineMoveds) && onlineMoveds.isMockMoveds) {
                                        otherScopPw.println(replacedTemplate);
                                    }
                                }
                            }
                            else {
                                if (postgres_db) {
                                    replacedTemplate = tableName + "#"
                                            + returnedCriteria.toString() + "#"
                                            + (SASModuleTables.contains(tableName) ? "SAS" : "");
                                }
                                else {
                                    replacedTemplate = criteriaTemplate.replaceAll("TABLE_NAME", tableName) + " "+ "\"-w" + returnedCriteria.toString()+ "\"";
                                    if(Objects.nonNull(onlineMoveds) && onlineMoveds.isMockMoveds) {
                                        // For mock moves, a filtered table goes to the user-scope
                                        // file or the other-scope file depending on
                                        // isUserScopedTable.
                                        if(AbstractMoveDataspace.isUserScopedTable(loginName, returnedCriteria, tableName)) {
                                            userScopPw.println(replacedTemplate);
                                        }
                                        else {
                                            otherScopPw.println(replacedTemplate);
                                        }
                                    }
                                }
                            }
                            pw.println(replacedTemplate);
                        }
                        // Space-separated list written to "<id>.tables". It collects TableDetails
                        // rows, provider extras, cluster-space tables and template instances
                        // without criteria. Template instances with criteria are dumped but not
                        // listed here.
                        String tablesToBeCreated = null;
                        if(userTables)
                        {
                            // Every TableDetails row is dumped whole using criteriaTemplate, which
                            // on PostgreSQL gives just "T#".
                            Iterator it = tableDetails.getRows("TableDetails");
                            while(it.hasNext())
                            {
                                Row r = (Row)it.next();
                                String tableName = (String)r.get("TABLE_NAME");
                                if(tablesToBeCreated == null)
                                {
                                    tablesToBeCreated = tableName;
                                }
                                else
                                {
                                    tablesToBeCreated = tablesToBeCreated+ " " + tableName;
                                }
                                String replacedTemplate = criteriaTemplate.replaceAll("TABLE_NAME", tableName);
                                if(Objects.nonNull(onlineMoveds) && onlineMoveds.isMockMoveds) {
                                    otherScopPw.println(replacedTemplate);
                                }
                                pw.println(replacedTemplate);
                            }
                        }
                        // Provider extras go only to the main list and the create list, not to the
                        // scope files.
                        if(Objects.nonNull(addTablesToBeIncluded) && !addTablesToBeIncluded.isEmpty()) {
                            for (String tableName : addTablesToBeIncluded) {
                                if (tablesToBeCreated == null) {
                                    tablesToBeCreated = tableName;
                                } else {
                                    tablesToBeCreated = tablesToBeCreated + " " + tableName;
                                }
                                String replacedTemplate = criteriaTemplate.replaceAll("TABLE_NAME", tableName);
                                pw.println(replacedTemplate);
                            }
                        }
                        // Cluster-space logins add the fixed table set to the create list only,
                        // without dump lines.
                        if(loginName.startsWith("sas_cluster_space_")) {
                            LOGGER.info("In SasClusterspace Table addtion");
                            for(String tableName : MoveDataspaceConstants.SAS_CLUSTER_SPACE_TABLES) {
                                if(tablesToBeCreated == null)
                                {
                                    tablesToBeCreated = tableName;
                                }
                                else
                                {
                                    tablesToBeCreated = tablesToBeCreated + " " + tableName;
                                }
                            }
                            LOGGER.info("Tables to be created "+tablesToBeCreated);
                        }
                        // Template instances follow the same rules: without criteria they are
                        // created and dumped whole, and with criteria they are dumped filtered.
                        if(!templateTables.isEmpty()){

                            LOGGER.log(Level.INFO,"Total No. of template tables in the list : "+templateTables.size());
                            Iterator iterate = templateTables.iterator();
                            while(iterate.hasNext())
                            {
                                String tabName = (String)iterate.next();
                                returnedCriteria = formWhereClause(id,tabName,loginName,criteriaprovider);
                                String replacedTemplate;
                                if(returnedCriteria == null){
                                    if(tablesToBeCreated == null)
                                    {
                                        tablesToBeCreated = tabName;
                                    }
                                    else
                                    {
                                        tablesToBeCreated = tablesToBeCreated + " "+tabName;
                                    }
                                    replacedTemplate = criteriaTemplate.replaceAll("TABLE_NAME",tabName);
                                    if(Objects.nonNull(onlineMoveds) && onlineMoveds.isMockMoveds) {
                                        otherScopPw.println(replacedTemplate);
                                    }
                                }
                                else{
                                    if (postgres_db) {
                                        replacedTemplate = tabName + "#"
                                                + returnedCriteria + "#"
                                                + (SASModuleTables.contains(tabName) ? "SAS" : "");
                                    }
                                    else {
                                        replacedTemplate = criteriaTemplate.replaceAll("TABLE_NAME",tabName) + " "+ "\"-w" + returnedCriteria + "\"";
                                        if(Objects.nonNull(onlineMoveds) && onlineMoveds.isMockMoveds) {
                                            if(AbstractMoveDataspace.isUserScopedTable(loginName, returnedCriteria, tabName)) {
                                                userScopPw.println(replacedTemplate);
                                            }
                                            else {
                                                otherScopPw.println(replacedTemplate);
                                            }
                                        }
                                    }
                                }
                                pw.println(replacedTemplate);
                            }
                        }

                        // The SQGeneration line is always the last line and keeps only this id's
                        // row. For id 42, PostgreSQL gets "SQGeneration#ID=42" and MySQL gets `...
                        // --tables SQGeneration "-w(ID = 42)"`.
                        String replacedTemplate;
                        if(postgres_db) {
                            replacedTemplate = "SQGeneration"+""+"#"+"ID"+"="+ id;
                        }
                        else {
                            replacedTemplate = criteriaTemplate.replaceAll("TABLE_NAME", "SQGeneration") + " "+ "\"-w" + "(ID" + " = " + id + ")" + "\"";
                        }
                        pw.println(replacedTemplate);
                        // The ".tables" file is written, and later copied, only when at least one
                        // table needs creating. isUserTablesExist carries that fact past the
                        // finally block.
                        if(tablesToBeCreated!=null)
                        {
                            isUserTablesExist = true;
                            pw1 = null;
                            try
                            {
                                File  file1 = new File(server_home + File.separator+ id + ".tables");
                                pw1 = new PrintWriter(file1);
                                pw1.println(tablesToBeCreated);
                                pw1.flush();
                            }
                            finally
                            {
                                if(pw1!=null)
                                {
                                    pw1.close();
                                }
                            }
                        }

                        // The login's check-and-create tables are written to their own file.
                        // isCheckAndCreateTables triggers the copy and the clearing of the set
                        // afterwards.
                        HashSet<String> createTables = loginNameVsCreateTables.get(loginName);
                        if(Objects.nonNull(createTables) && !createTables.isEmpty())
                        {
                            String checkAndCreateTables = String.join(" ", createTables);
                            pw1 = null;
                            try
                            {
                                File  file2 = new File(server_home + File.separator + id + "." + CHECKTABLES);
                                pw1 = new PrintWriter(file2);
                                pw1.println(checkAndCreateTables);
                                pw1.flush();
                            }
                            finally
                            {
                                if(pw1!=null)
                                {
                                    pw1.close();
                                }
                            }
                            isCheckAndCreateTables = true;
                        }
                        pw.flush();
                        userScopPw.flush();
                        otherScopPw.flush();
                }

                finally {
                    // Restores the caller's thread local and closes all three writers even if
                    // building the lists fails.
                    SASThreadLocal.setThreadLocal(obj);
                    if(pw != null){
                        pw.close();
                    }

                    if(otherScopPw != null) {
                        otherScopPw.close();
                    }

                    if(userScopPw != null) {
                        userScopPw.close();
                    }
                }


                LOGGER.info("tableDetails ==========> "+tableDetails);
                // On the synchronous path, the dump host is looked up again from the export schema
                // id, choosing the slave or master cluster by onSlave, and replaces the stored
                // DUMPIP. Scheduled jobs keep DUMPIP.
                if(Objects.isNull(jobID) || jobID == DEFAULT_JOBID) {
                    String str = "";
                    if(onSlave){
                        str = QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.SlaveDetailsOfMoveDataspace",exportSchemaId);
                        LOGGER.log(Level.INFO, "Move Dataspace is proceeding on Slave");
                    }
                    else {
                        str = QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.ClusterDetailsOfMoveDataspace",exportSchemaId);
                        LOGGER.log(Level.INFO, "Move Dataspace is proceeding on Master");
                    }
                    exportClusterIP = DBUtil.getResult(str,1);
                }

                // Files keep their local names on the dump host, where the export command expects
                // "<id>.txt" and the optional companion files.
                AccountSizingUtil.copyFileToRemote(server_home + File.separator + id + ".txt", exportClusterIP, id + ".txt");
                if(isUserTablesExist)
                {
                    AccountSizingUtil.copyFileToRemote(server_home + File.separator + id + ".tables", exportClusterIP, id + ".tables");
                }
                if(Objects.nonNull(onlineMoveds) && onlineMoveds.isMockMoveds) {
                    AccountSizingUtil.copyFileToRemote(server_home + File.separator + id + "_userScope.txt", exportClusterIP, id + "_userScope.txt");
                    AccountSizingUtil.copyFileToRemote(server_home + File.separator + id + "_otherScope.txt", exportClusterIP, id + "_otherScope.txt");
                }
                if(isCheckAndCreateTables)
                {
                    AccountSizingUtil.copyFileToRemote(server_home + File.separator + id + "." + CHECKTABLES, exportClusterIP, id + "." + CHECKTABLES);
                    // Clearing the set after the copy keeps a later move of the same login from
                    // reusing stale table names.
                    loginNameVsCreateTables.get(loginName).clear();
                }
            }
        }
        catch(Exception e) {
            // Any failure while building or copying files is rethrown with
            // FILE_GENERATION_TRANSFER_FAILED in its text, which handleException treats as a
            // revertible failure once retries are used up.
            throw new Exception("Move Dataspace "+FILE_GENERATION_TRANSFER_FAILED+" for the id "+id+" and jobID:"+jobID+"Exp msg: "+e, e);
        }
        // On the polled path this throws the "running" message after launching or while the
        // process is alive, so the code below runs only once the end marker is seen or after a
        // synchronous run.
        runExportImport(id,jobID,output,exportSchemaId,exportClusterIP,command,onlineMoveds,templateTables,tableDetails);
        // Replaces each TableDetails APPL_ID with the destination id for the same application
        // name, then adds the rows in the destination scope. This covers the rows excluded from
        // the dump when ids differ.
        if(applicationIdDiff&&userTables)
        {
            Iterator it = tableDetails.getRows("TableDetails");
            while(it.hasNext())
            {
                Row r = (Row)it.next();
                Long oldApplicationId = (Long)r.get("APPL_ID");
                Long newApplicationId = (Long)oldToNewApplicationId.get(oldApplicationId);
                r.set("APPL_ID",newApplicationId);
            }

            obj = null;
            DataObject tableDet;
            try
            {
                // A mock move scopes the insert by its destination master and schema, and other
                // moves scope it by the destination customer.
                obj = Objects.nonNull(onlineMoveds) && onlineMoveds.isMockMoveds ? SASThreadLocal.setThreadLocal(onlineMoveds.destMasterID, toSchema) : SASThreadLocal.setThreadLocal(toCustomerId);
                tableDet = SASPersistenceUtil.getPersistence().add(tableDetails);

                LOGGER.info("tableDet -----> "+tableDet);
            }
            finally
            {
                SASThreadLocal.setThreadLocal(obj);
            }
        }
        // Only the offline path advances the row to DUMPRESTORECOMPLETED, through the
        // Persistence-NT bean.
        if(Objects.isNull(onlineMoveds)) {
            updateStatus(dObj,DUMPRESTORECOMPLETED,true);
        }
    }

    /**
     * Returns the SQL filter text for one table, or null when the table is dumped whole. A
     * non-blank string criterion from the provider wins. Otherwise a Criteria object is typed and
     * rendered to a WHERE clause by the database adapter, all under the dataspace-id scope, which
     * is restored afterwards.
     */
    public static String formWhereClause(Long id,String tabName,String logName,CriteriaProvider crtProvider) throws Exception
    {
        Object tlObj = null;
        Criteria returnCrt = null;
        try {
            tlObj = SASThreadLocal.setThreadLocalForSQId(id);
            String stringCriteria =  crtProvider.getStringCriteriaForTable(logName, tabName);
            if(Objects.nonNull(stringCriteria) && !stringCriteria.trim().isEmpty()) {
                return  stringCriteria;
            }
            returnCrt = crtProvider.getCriteriaForTable(logName,tabName);
            if(Objects.isNull(returnCrt)){
                return null;
            }
            QueryUtil.setTypeForCriteria(returnCrt);
            return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().formWhereClause(returnCrt);
        }
        finally {

            SASThreadLocal.setThreadLocal(tlObj);
        }
    }

    /**
     * Maps old application ids to new ones by application name. For example, from {A=1, B=2} and
     * to {A=5, B=6} it yields {1=5, 2=6}. A size difference throws the count message first, and an
     * equal size with a name absent in the destination throws the difference message naming that
     * application.
     */
    public static Map getOldToNewApplicationMapping(Map application_from_schema, Map application_to_schema) throws Exception
    {
        if(application_from_schema.size() != application_to_schema.size())
        {
            LOGGER.severe(APPLICATION_COUNT_DIFFERENCE+" application_from_schema = "+application_from_schema+" application_to_schema = "+application_to_schema);
            throw new Exception(APPLICATION_COUNT_DIFFERENCE);
        }
        Map map= new HashMap();
        Set set = application_from_schema.keySet();
        Iterator it = set.iterator();
        while(it.hasNext())
        {
            String applicationName = (String)it.next();
            Long old_app_id = (Long)application_from_schema.get(applicationName);
            Long new_app_id = (Long)application_to_schema.get(applicationName);
            if(new_app_id == null)
            {
                LOGGER.severe(APPLICATION_DIFFERENCE+" application_from_schema = "+application_from_schema+" application_to_schema = "+application_to_schema);
                throw new Exception(APPLICATION_DIFFERENCE+" Application Name "+applicationName+" not present in the to schema");
            }
            map.put(old_app_id, new_app_id);
        }
        return map;
    }

    /**
     * Reads application id and name pairs into a name-to-id map. The query is scoped by customerId
     * when it is given, otherwise by the master id and schema name. If a name repeats, the later
     * row's id replaces the earlier one.
     */
    public static Map getApplicationDetails(Long customerId, Long dbMasterId, String schemaName) throws Exception
    {
        Object obj = null;
        Map map= new HashMap();
        DBUtil.RS rs = null;
        ResultSet result = null;
        try
        {

            obj = Objects.isNull(customerId) ? SASThreadLocal.setThreadLocal(dbMasterId, schemaName) : SASThreadLocal.setThreadLocal(customerId);
            String sql = QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.GetApplicationDetails");
            rs = DBUtil.executeQuery(sql);
            result = rs.result;
            while (result.next())
            {
                Long applicationId = result.getLong(1);
                String applicationName = result.getString(2);
                map.put(applicationName,applicationId);
            }
        }

        finally
        {
            // Close errors are logged rather than thrown, so they never hide the result or an
            // earlier exception, and the thread local is restored regardless.
            try
            {
                if(rs != null)
                {
                    rs.close();
                }
                if(result != null)
                {
                    result.close();
                }
            }
            catch(Exception ex)
            {
                LOGGER.log(Level.SEVERE,"",ex);
            }
            SASThreadLocal.setThreadLocal(obj);
        }
        return map;
    }

    /**
     * Fills placeholders arg2 to arg7 of the configured command template with the id, export
     * schema, import host, import schema, quoted root password and OS user. It then appends server
     * home, database type, the default-provider flag, the job id and the dump option as trailing
     * arguments. replaceAll treats each placeholder as a regex. The password passes through
     * quoteReplacement so '$' or '\' in it stay literal.
     */
    private static String generateCommand(Long id, String importSchemaName, String exportSchemaName, String importClusterIP, String server_home, Long jobID, String dumpOption) throws Exception {
        String password = Configuration.decryptAndGet("mysql-root-password"); //NO I18N
        String command = Configuration.get("export-Import-Data");

        command = command.replaceAll("arg2", ""+id);
        command = command.replaceAll("arg3",exportSchemaName);
        command = command.replaceAll("arg4", importClusterIP);
        command = command.replaceAll("arg5", importSchemaName);
        command = command.replaceAll("arg6", Matcher.quoteReplacement(GridUtil.encloseInSingleQuotes(password)));
        String user = System.getProperty("user.name");
        command = command.replaceAll("arg7", user);
        command = command + " " + server_home;
        String criteriaProviderClassName = com.zoho.conf.Configuration.getString("db.criteria.provider.classname");
        // A missing provider setting counts as the default provider.
        boolean isDefaultCriteriaProvider = criteriaProviderClassName != null ? criteriaProviderClassName.equals(DEFAULTCRITERIAPROVIDER) : true;
        String dbtype = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.getDBName",id), 1);
        command = command + " "+ dbtype +" "+isDefaultCriteriaProvider+" "+jobID+" "+dumpOption;
        // Credentials are masked in the logged command.
        LOGGER.info("alex test : "+" command  " +Configuration.fadeCredentials(command));
        return  command;
    }

    /**
     * The synchronous path runs the command over SSH directly. The polled path interprets the
     * probe output, and most branches end by throwing a message that handleException routes. Only
     * the end-marker branch returns normally, which lets doUserImportExport continue.
     */
    private static void runExportImport(Long id, Long jobID, String output, String exportSchemaId, String exportClusterIP, String command, AbstractMoveDataspace onlineMoveds,List<String> templateTables, DataObject tableDetails) throws Exception {
        Object obj = null;
        try{
            if(Objects.nonNull(jobID) && jobID != DEFAULT_JOBID) {
                String gvNodeId = null;
                String msg = null;
                // Column 2 of the cluster details gives the node id, whose cluster chain lists the
                // valid host IPs. If the dump host left the chain during a non-mock online move,
                // SERVER_FAILURE_FOR_DUMPIP is thrown, which leads to a revert.
                gvNodeId = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.ClusterDetailsOfMoveDataspace",exportSchemaId),2);
                List<String> details = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.moveds.AccountImportExport.getClusterChain", gvNodeId),1);
                if (!details.contains(exportClusterIP) && Objects.nonNull(onlineMoveds) && !onlineMoveds.isMockMoveds) {
                    msg = "Move Dataspace failed due to "+SERVER_FAILURE_FOR_DUMPIP +" for the id "+id+" and jobID:"+jobID;
                    LOGGER.info(msg);
                    throw new Exception(msg);
                }
                // The error marker is checked before the others, so it wins even if the start or
                // end markers are also present.
                if(output.contains(ERR_MOVEDS_FILE_EXIST)) {
                    msg = "Move Dataspace "+DUMP_RESTORE_PROCESS_FAILED +" for the id "+id+" and jobID:"+jobID;
                    LOGGER.info(msg);
                    throw new Exception(msg);
                }
                else if(output.contains(START_MOVEDS_FILE_EXIST) && output.contains(MOVEDS_PROCESS_EXIST)) {
                    msg = "Move Dataspace "+DUMP_RESTORE_PROCESS_RUNNING+" for the id "+id+" and jobID:"+jobID;
                    LOGGER.info(msg);
                    throw new Exception(msg);
                }
                else{
                    // Neither marker nor process means a first launch. Start times are recorded
                    // for online moves, and the command is started detached on the dump host with
                    // its output discarded. The job then throws the running message so it is
                    // polled later.
                    if(!output.contains(START_MOVEDS_FILE_EXIST) && !output.contains(MOVEDS_PROCESS_EXIST)) {
                        if (Objects.nonNull(onlineMoveds)) {
                            onlineMoveds.idVsInfo.get(id).put("dumpRestoreStart", System.currentTimeMillis());
                            AbstractMoveDataspace.updateMsg(onlineMoveds.idVsInfo, jobID);
                            onlineMoveds.populateIncludeTable(templateTables,tableDetails);
                        }

                        SASSshUtil.execute(exportClusterIP, "(" + command + " &) > /dev/null 2>&1", 0);
                        LOGGER.info("Move Dataspace dump restore process is initiated for the id "+id+" and jobID:"+jobID);
                        msg = "Move Dataspace "+DUMP_RESTORE_PROCESS_RUNNING+" for the id "+id+" and jobID:"+jobID;
                        throw new Exception(msg);
                    }
                    else if(output.contains(END_MOVEDS_FILE_EXIST)){
                        LOGGER.info("Move Dataspace dump restore process completed for the id "+id+" and jobID:"+jobID);
                        if (Objects.nonNull(onlineMoveds)) {
                            onlineMoveds.idVsInfo.get(id).put("dumpRestoreEnd", System.currentTimeMillis());
                            AbstractMoveDataspace.updateMsg(onlineMoveds.idVsInfo, jobID);
                        }
                    }
                    else if(!(output.contains(END_MOVEDS_FILE_EXIST)) && !(output.contains(MOVEDS_PROCESS_EXIST))){
                        msg = "Move Dataspace "+DUMP_RESTORE_PROCESS_FAILED +" for the id "+id+" and jobID:"+jobID+". Seems dump restore process was killed abruptly.";
                        LOGGER.info(msg);
                        throw new Exception(msg);
                    }
                    else {
                        msg = "Move Dataspace "+DUMP_RESTORE_PROCESS_RUNNING+" for the id "+id+" and jobID:"+jobID;
                        LOGGER.info(msg);
                        throw new Exception(msg);
                    }
                }
            }
            else{
                SASSshUtil.execute(exportClusterIP,command,0);
            }
        }
        catch(ExecutionException eex){
            LOGGER.log(Level.SEVERE,"",eex);
            throw eex;
        }
    }

    /**
     * Requires DUMPRESTORECOMPLETED. Under the main database scope, it points the user domain at
     * the destination customer, remaps scheduled jobs and the default queue, and moves the status
     * to USERDOMAINUPDATED. Any failure is rethrown wrapped.
     */
    public static void updateUserDomains(Long id,Long toCustomerId) throws Exception {
        DataObject dObj = getAccountImportExportDetails(id, toCustomerId);
        Row row = dObj.getFirstRow("AccImportExport");
        int status = (int)row.get("STATUS");
        Long fromCustomerId = (Long)row.get("FROMCUSTOMERID");
        if(status != DUMPRESTORECOMPLETED)
        {
            throw new Exception("Dump / Restoration not yet complete. Please check.");
        }

        Object obj = null;
        try
        {
            obj = SASThreadLocal.setToMainDatabase();
            DataObject userDomains = SASPersistenceUtil.getDataObject("UserDomains", "ID", id);
            Row r = userDomains.getFirstRow("UserDomains");
            r.set("CUSTOMERID", toCustomerId);
            userDomains.updateRow(r);
            SASPersistenceUtil.getPersistence().update(userDomains);
            LOGGER.log(Level.INFO, "Job remap details for user id {0} , fromCustomerId {1}, toCustomerId {2}  ", new Object []{id,fromCustomerId,toCustomerId});
            SGSchedulePopulator.updateSchemaIDForUser(id, fromCustomerId,toCustomerId);
            ImportExportUtil.remapSasDefaultQueue(id,fromCustomerId,toCustomerId);
            // This status uses the default persistence, unlike the lock and dump steps.
            updateStatus(dObj,USERDOMAINUPDATED,false);
        }
        catch(Exception ex)
        {
            throw new Exception(ex);
        }
    }

    /**
     * Requires USERDOMAINUPDATED. The unlock, the FINISHED status and the cluster dataspace counts
     * all run in one transaction, so any failure rolls all of them back.
     */
    public static void unLockAccountAndFinish(Long id, Long toCustomerId) throws Exception
    {
        DataObject dObj = getAccountImportExportDetails(id, toCustomerId);
        Row row = dObj.getFirstRow("AccImportExport");
        int status = (int)row.get("STATUS");
        Long fromCustomerId = (Long)row.get("FROMCUSTOMERID");
        if(status != USERDOMAINUPDATED)
        {
            throw new Exception("UserDomains not yet updated. Without that you cannot proceed. Please check.");
        }
        TransactionManager tm = DataAccess.getTransactionManager();
        try
        {

            tm.begin();
            ImportExportUtil.unLockAccount(id, fromCustomerId);
            updateStatus(dObj,FINISHED,false);

            String fromCustIdSql = QueryProvider.get("com.adventnet.sas.signup.DBImportExport.GetSourceMasterId" , fromCustomerId);
            String toCustIdSql = QueryProvider.get("com.adventnet.sas.signup.DBImportExport.GetSourceMasterId" , toCustomerId);
            long fromClusterID = DBUtil.getResultSetAsLong(fromCustIdSql);
            long toClusterID = DBUtil.getResultSetAsLong(toCustIdSql);
            // Counts change only when source and destination clusters differ: one dataspace moves
            // between the clusters' totals, and the destination usage stats are incremented.
            if(fromClusterID!=toClusterID)
            {
                SASUtil.updateTotalAndUsedDataspace(1L, 1L, fromClusterID,toClusterID);
                AccountSizingUtil.incrUsedDsInUsageStatsIfExists(toClusterID);
            }
            tm.commit();
        }
        catch(Exception ex)
        {
            tm.rollback();
            throw new Exception(ex);
        }
    }
    /**
     * Writes the new STATUS into the fetched object. newTransaction chooses the Persistence-NT
     * bean, and otherwise the default persistence is used.
     */
    private static void updateStatus(DataObject dObj, int status, boolean newTransaction) throws Exception
    {
        Row row = dObj.getFirstRow("AccImportExport");
        row.set("STATUS", status);
        dObj.updateRow(row);
        Persistence persistence = null;
        if(newTransaction){
            persistence = (Persistence) BeanUtil.lookup("Persistence-NT");
        }
        else{
            persistence = SASPersistenceUtil.getPersistence();
        }
        persistence.update(dObj);
    }
    /**
     * Unlocks the account on the source customer and marks the row REVERTED whatever its current
     * status, logging and rethrowing any failure.
     */
    public static void revertMoveDS(Long id,Long toCustomerId) throws Exception{
        try{
            LOGGER.log(Level.INFO,"Reverting move dataspace for : "+id);
            DataObject dObj = getAccountImportExportDetails(id, toCustomerId);
            Row row = dObj.getFirstRow("AccImportExport");
            int status = (int)row.get("STATUS");
            Long fromCustomerId = (Long)row.get("FROMCUSTOMERID");
            LOGGER.log(Level.INFO,"Status before initiating revert for move dataspace :"+status);
            ImportExportUtil.unLockAccount(id, fromCustomerId);
            updateStatus(dObj,REVERTED,false);
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Exception during Move dataspace revert :",ex);
            throw ex;
        }
    }
    /**
     * Returns the provider's Criteria for a table in the dataspace scope, possibly null. Unlike
     * formWhereClause, it ignores string criteria.
     */
    public static Criteria getDumpCriteria(Long id,String tabName,String logName,CriteriaProvider crtProvider) throws Exception
    {
        Object tlObj = null;
        Criteria returnCrt = null;

        try{
            tlObj = SASThreadLocal.setThreadLocalForSQId(id);
            returnCrt = crtProvider.getCriteriaForTable(logName,tabName);

        }
        finally{

            SASThreadLocal.setThreadLocal(tlObj);
        }
        return returnCrt;
    }
    /**
     * Fails unless the lookup finds the dataspace and destination schema in the same grid.
     */
    public static void checkForCrossGridMovement(String dsName,String destDB) throws Exception {

        String sql = QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.CheckForCrossGridMovement",destDB,dsName);

        if( !DBUtil.hasResult(sql) )
        {
            throw new Exception("Unable to move dataspace across grids. Please move the dataspace to a schema, that is in the same grid as this dataspace.");
        }
    }

    /**
     * Runs a move synchronously from the given step. The user domain id comes from a temporary
     * domain-scoped thread local, and the destination customer from the cluster IP and schema.
     * Cases fall through, so step n runs that step and every later one. For example, step 2 runs
     * the import, the domain update and the unlock, while step 4 only unlocks and any other value
     * returns without changes.
     */
    public static void moveDataspace(String dataspaceName, String destClusterIP, String destSchema, int step, boolean onSlave) throws Exception {

        checkForCrossGridMovement(dataspaceName,destSchema);

        Object incomingTL = null;
        long userDomainid;
        try{

            incomingTL = SASThreadLocal.setThreadLocalForDomain(dataspaceName);
            userDomainid = SASThreadLocal.getUserId();
            LOGGER.log(Level.INFO, "User Domain ID for move ds :"+userDomainid);

        }finally{

            SASThreadLocal.setThreadLocal(incomingTL);
        }
        Object tlObj = null;

        try{

            tlObj = SASThreadLocal.setToMainDatabase();
            String sql1 = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.MoveDataspaceDestDetails", destClusterIP, destSchema);

            LOGGER.log(Level.INFO, "Move Dataspace StepVal :" + step);

            long cid = DBUtil.getResultSetAsLong(sql1);

            LOGGER.log(Level.INFO, "CusterID:" + cid);
             switch (step) {
                 case 0:
                     // These overloads use DEFAULT_JOBID, so the dump runs synchronously and the
                     // LOCKEDACCOUNT check applies.
                     addImportExportDataDetails(new Long(userDomainid), cid, dataspaceName);
                 case 1:
                     lockAccount(new Long(userDomainid), new Long(cid));
                 case 2:
                     doUserImportExport(new Long(userDomainid), new Long(cid), onSlave);
                 case 3:
                     updateUserDomains(new Long(userDomainid), new Long(cid));
                 case 4:
                     break;
                 default:
                     return;
             }
             unLockAccountAndFinish(new Long(userDomainid), new Long(cid));
        }finally{
            SASThreadLocal.setThreadLocal(tlObj);
        }
    }

    /**
     * Job form of the step chain. It starts at step 1 because registration already produced the
     * job row, and any other value returns without changes. The dump uses the job's id, so it goes
     * through the polled path and a running dump ends this call with an exception.
     */
    private void moveDataspace(Long userDomainid, Long cid, int step) throws Exception
    {
        Object tlObj = null;
        try{

            tlObj = SASThreadLocal.setToMainDatabase();

            switch (step) {
                case 1:
                    lockAccount(userDomainid, cid);
                case 2:
                    doUserImportExport(userDomainid, cid, false, this.jobID);

                case 3:
                    updateUserDomains(userDomainid, cid);
                case 4:
                    break;
                default:
                    return;
            }
            unLockAccountAndFinish(userDomainid, cid);
            // Audited only after the unlock completes, naming the dataspace and the local server
            // address.
            APIFactory.getAuditLocal().audit("Move Dataspace completed for the dataspace "+this.loginName, GridService.USERNAME+"@"+APIFactory.getGridRemote().getLocalServerAddress(), "Move Dataspace");

        }finally{
            SASThreadLocal.setThreadLocal(tlObj);
        }
    }

    /**
     * Loads the six job columns (id, destination customer, login, step, retry count and dump IP)
     * and runs the steps. On success it clears the account-creation status, and any exception goes
     * to handleException.
     */
    @Override
    public void run(long jobID) throws Exception {
        try
        {
            this.jobID = jobID;
            String sql = QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.getAccImportExportDetails",jobID);
            // Takes the first row only, so a job without a row fails on get(0).
            List<String> details = (List) DBUtil.getResultAsList(sql, 6).get(0);
            this.id = Long.parseLong(details.get(0));
            this.toCustomerId = Long.parseLong(details.get(1));
            this.loginName = String.valueOf(details.get(2));
            int step = Integer.parseInt(details.get(3));
            this.retryCount = Integer.parseInt(details.get(4));
            this.dumpIp = String.valueOf(details.get(5));
            moveDataspace(this.id, this.toCustomerId, step);
            setMoveDsAccCreationStatus(false);
        }
        catch(Exception ex) 
        {
            handleException(ex);
        }
    }

    /**
     * Routes a failure by message text. A running dump rethrows so the scheduler polls again
     * without touching the retry count. A failed dump or lost dump host records a message and
     * reverts. Any other error decrements the retry count. When retries remain it rethrows, and at
     * zero it either reverts (file or application errors) or records the error, mails and audits
     * it.
     */
    private void handleException(Exception ex) throws Exception {
        String expMsg = ex.getMessage();
        String exceptionMsg = "Problem occured on move dataspace for the id "+this.id+ " and jobID:"+this.jobID;
        LOGGER.log(Level.SEVERE,exceptionMsg, ex);
        if(expMsg.contains(DUMP_RESTORE_PROCESS_RUNNING)) {
            throw new Exception(expMsg+". Hence waiting for dump restore process to complete.");
        }
        else if(expMsg.contains(DUMP_RESTORE_PROCESS_FAILED) || expMsg.contains(SERVER_FAILURE_FOR_DUMPIP)) {
            String logMsg = null;
            String msg = null;
            if(expMsg.contains(DUMP_RESTORE_PROCESS_FAILED)) {
                logMsg = DUMP_RESTORE_PROCESS_FAILED;
                // For a failed dump, the stored message comes from the move dataspace log for this
                // id and dump IP rather than the exception text.
                msg = GridUtil.getMoveDataspaceLogMsg(this.id,this.dumpIp);
            }
            else{
                logMsg = "failed due to "+SERVER_FAILURE_FOR_DUMPIP;
                msg = expMsg;
            }
            LOGGER.log(Level.INFO,"Move dataspace {0}. Hence going to revert the move dataspace for the id {1} and jobID:{2}", new Object[]{logMsg,this.id,this.jobID});
            updateExceptionMessage(msg);
            revertMoveDSAndUnsetStatus();
        }
        else {
            // The local count and the row are decremented separately. With a count of 3, this
            // failure leaves 2 and rethrows, and the final handling runs when it reaches 0.
            this.retryCount--;
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.updateRetryCount", this.jobID));
            if (retryCount > 0) {
                throw new Exception("Exception : "+expMsg+". Pending retry count:"+retryCount, ex);
            } else {
                StackTraceElement traces[] = ex.getStackTrace();
                StringBuilder tracePrint = new StringBuilder();
                // Keeps at most the first 10 stack frames, joined with <BR> for the HTML message.
                int len = traces.length < 10 ? traces.length : 10;
                for(int i = 0 ; i < len ; i++) {
                    tracePrint.append(traces[i].toString()).append(" <BR> ");
                }
                expMsg = expMsg + " <BR> "+tracePrint.toString();
                if(ex.getMessage().contains(FILE_GENERATION_TRANSFER_FAILED) || ex.getMessage().contains(APPLICATION_COUNT_DIFFERENCE) || ex.getMessage().contains(APPLICATION_DIFFERENCE)) {
                    LOGGER.log(Level.INFO, "Move dataspace failed on generating / transfering the files related to dataspace movement. Hence going to revert the move dataspace for the id {0} and jobID:{1}", new Object[]{this.id,this.jobID});
                    updateExceptionMessage(expMsg);
                    revertMoveDSAndUnsetStatus();
                }
                else {
                    expMsg=expMsg+". <BR>  Dataspace movement is failed. Please contact sas-support to revert/re-initiate the movement.";
                    updateExceptionMessage(expMsg);
                    sendFailureMail(this.loginName, expMsg);
                    APIFactory.getAuditLocal().audit("Move Dataspace got failed for the dataspace "+this.loginName+" Ex:"+expMsg, GridService.USERNAME+"@"+APIFactory.getGridRemote().getLocalServerAddress(), "Move Dataspace");
                }
            }
        }
    }

    /**
     * Revert failures are logged and audited but not propagated, so handleException returns
     * normally after an attempted revert.
     */
    private void revertMoveDSAndUnsetStatus() throws Exception {
        try {
            revertMoveDS(this.id, this.toCustomerId);
            setMoveDsAccCreationStatus(false);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred on reverting move dataspace for the id:"+this.id,e);
            APIFactory.getAuditLocal().audit("Move Dataspace revert failed for the dataspace "+this.loginName+" Ex:"+e.getMessage(), GridService.USERNAME+"@"+APIFactory.getGridRemote().getLocalServerAddress(), "Move Dataspace");
        }
    }

    /**
     * Stores a failure text in the row's MESSAGE column with the default persistence.
     */
    private void updateExceptionMessage(String expMsg) throws Exception {
        DataObject dObj = getAccountImportExportDetails(this.id,this.toCustomerId);
        Row row = dObj.getFirstRow("AccImportExport");
        row.set("MESSAGE",expMsg);
        dObj.updateRow(row);
        SASPersistenceUtil.getPersistence().update(dObj);
    }

    /**
     * Sets or clears the global account-creation status in its own transaction, suspending any
     * caller transaction and resuming it in finally. The FOR UPDATE read locks the configuration
     * row so concurrent jobs serialize here. The status changes only when the GetDataspaceToRevert
     * query returns no rows. Setting passes the label and an empty string to Configuration.set,
     * and clearing passes them in the opposite order.
     */
    public static void setMoveDsAccCreationStatus(boolean isSetAccCreationStatus) throws Exception {
        TransactionManager tm = DataAccess.getTransactionManager();
        Transaction t = null;

        try {
            t = tm.suspend();
            tm.begin();
            DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", "AccountCreation-Status")+" FOR UPDATE", 1);
            List list = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetDataspaceToRevert"), 3);
            if (isSetAccCreationStatus && list.size() == 0) {
                Configuration.set("AccountCreation-Status", "Import & Export data - ACC", "");
            } else if (!isSetAccCreationStatus && list.size() == 0) {
                Configuration.set("AccountCreation-Status", "", "Import & Export data - ACC");
            }
            tm.commit();
        } catch (Exception e) {
            tm.rollback();
            throw e;
        } finally {
            if (t != null) {
                tm.resume(t);
            }
        }
    }

    /**
     * Reports a final failure by mail, labelling the current STATUS through the steps array. For
     * example, status 3 reads "Dump restore completed". Any error while mailing is only logged.
     */
    private void sendFailureMail(String dsName, String expMsg) {
        try {
            DataObject dObj = getAccountImportExportDetails(this.id, this.toCustomerId);
            Row row = dObj.getFirstRow("AccImportExport");
            int status = (int)row.get("STATUS");
            String steps[] = { "-", "Added move dataspace details", "Account Locked", "Dump restore completed", "User mapping completed", "Account Unlocked", "Dataspace Movement Completed successfully", "Dataspace movement reverted" };
            String toMailId = "dataspace-alerts@mail.example";
            String fromMailId = com.zoho.conf.Configuration.getString("zoho-from-mail-id",Configuration.get("zoho-from-mail-id"));
            String serviceName = Configuration.get("service_name");
            // The subject carries the service name, the monitoring timezone and the dataspace
            // name.
            String subject = serviceName + " @ " + CorporateAccountMonitoring.timezone + " : Move Dataspace failure for the dataspace - " + dsName;
            String message = "<BR> Service name : " + serviceName + "<BR> Dataspace Name : " + dsName + "<BR> Movement Status : " + steps[status] + "<BR> Failure cause: <BR>" + expMsg + "<BR>";
            AuditMonitorTask.sendMail(message, subject, toMailId, fromMailId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

    }

}
