package com.adventnet.sas.accounts;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASDataSourceAdapter;
import com.adventnet.sas.ds.SASMigDataSourceAdapter;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.adventnet.sas.ds.postgres.SASPGSQLGenerator;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.startup.PortConfigurator;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.IOUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.container.AppResources;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;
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

public class AccountSizingUtil {

    private static final Logger LOGGER = Logger.getLogger(AccountSizingUtil.class.getName());
    private static HashMap<String, String> gentableVsQuery = null;
    private static HashMap<String, String> systableVsQuery = null;
    public static final Long DEFAULT_DATASIZEPERUSER = 100l; // no i18n


    /**
     * Builds the create statement followed by one index statement per index, each ending with
     * ";\n". Indexes whose columns the table already treats as unique are left out.
     */
    public static String getCreateTableSQL(SQLGenerator sqlgen, TableDefinition def)throws Exception {
    	String createSQL = sqlgen.getSQLForCreateTable(def) + ";\n";
        String tableName = def.getTableName();
        List indexes = def.getIndexes();
        if (indexes!= null) {
            int indSize = indexes.size();
            for (int j = 0; j < indSize; j++) {
                IndexDefinition id = (IndexDefinition) indexes.get(j);
                if(!def.isUnique(id.getColumns())) {
                	createSQL += sqlgen.getSQLForIndex(tableName, id) + ";\n";
                }
            }
        }
        return createSQL;
    }

    /**
     * Returns "" on the Postgres, MySQL-to-Postgres and newAcc paths. Otherwise it returns the
     * schema name that the generated queries read from.
     */
    public static String createAndTransfer(String master, String refSchema, String destClusterIp, boolean newAcc, boolean isJDBC) throws Exception {
        if(SASUtil.isPostgresCluster(master)){
            pgcreateAndTransfer(master, refSchema, isJDBC);
            return "";
        }
        else if (SASUtil.isMysqlCluster(master) && SASUtil.isPostgresCluster(destClusterIp)) {
            mysqlToPostgresCreateAndTransfer(master, refSchema, destClusterIp);
            return "";
        }
        
        String file_path = Configuration.getString("app.home");
        boolean isAccountCreation = true;
        // An app.home under ROOT selects the non-account-creation module list.
        if(file_path.contains("ROOT")){
            isAccountCreation = false;
        }
        SQLGenerator sqlgen = null;
        if(newAcc) {//Ship the prebuilt SQL files instead of generating queries
            transferCreateAndInsertSqls(master);
            return "";
        }
        String query        = null;
        String genTableFile = file_path+"/gentablequery.txt";
        String sysTableFile = file_path+"/systablequery.txt";
        String tableInfoFile = file_path+"/reftableInfo.txt";
        String newRefSchemaName = "dbAccountCreationdb";
                
        Long clusterID = com.adventnet.sas.util.DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", destClusterIp));
        boolean isRefSchemaExists = com.adventnet.sas.util.DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.IsReferenceSchemaExists", clusterID, refSchema));
        // An existing reference schema replaces the default name. Without one, JDBC mode fails,
        // and other modes keep "dbAccountCreationdb".
        if(isRefSchemaExists) {
            newRefSchemaName = refSchema;
        }else if(isJDBC) {
            throw new Exception("Reference Schema does not exist in the cluster : "+destClusterIp+" .Create Reference Schema!");
        }
        
        String genFilePath = createNewFile(genTableFile);
        String sysFilePath = createNewFile(sysTableFile);
        String tableInfoPath = createNewFile(tableInfoFile);
        boolean isProduction = Configuration.getBoolean("production");
        // In JDBC or non-production mode, the queries are also kept in the static maps and read
        // straight from refSchema. The maps are replaced on every such call.
        if(isJDBC || !isProduction){
        	gentableVsQuery = new HashMap<String, String>();
        	systableVsQuery = new HashMap<String, String>();
        	systableVsQuery.put("ISUQueryExecutionTracker", "insert into _new_dbname.ISUQueryExecutionTracker values(0)");
        }
        // Switches to the customer of refSchema only for listing its tables. The finally block
        // restores the caller's value even when the lookup throws.
        Object incomingThreadLocal = SASThreadLocal.getThreadLocal();
        Set<String> refTableNames = null;
        try{
            Long customerID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetCustomerID", refSchema));            
            SASThreadLocal.setThreadLocal(customerID);
            List<String> tables = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.ShowAllTables"), 1); // No I18N
            refTableNames = new HashSet<String>(tables);
        }
        finally{
            SASThreadLocal.setThreadLocal(incomingThreadLocal);
        }
        
        long sTime = System.currentTimeMillis();
        List tableModules = SASUtil.getModuleNames(isAccountCreation);
        // Both inserts run in order, so SQGen lands after the first module. For example, [A, B]
        // becomes [MetaPersistence, A, SQGen, B]. The add at index 2 needs a modifiable list with
        // at least one module in it.
        tableModules.add(0, "MetaPersistence");
        tableModules.add(2, "SQGen");
        Iterator moduleIterator = tableModules.iterator();
        while(moduleIterator.hasNext()){//Build the insert queries for each module's tables
            String moduleName = (String) moduleIterator.next();
            DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);
            if(datadic == null){
                continue;
            }
            List<TableDefinition> tableNames = datadic.getTableDefinitions();
            Iterator tableIterator = tableNames.iterator();
            while(tableIterator.hasNext()){
                TableDefinition tableDef = (TableDefinition)tableIterator.next();
                String TABLE_NAME = tableDef.getTableName();
                // Every non-template table is recorded here, before the skip checks below, so the
                // info file also lists sas, Scheduler and absent tables.
                if(!tableDef.isTemplate()) {
                	WriteInFile(tableInfoPath, TABLE_NAME);
                }
                if(moduleName.equalsIgnoreCase("sas")||moduleName.equalsIgnoreCase("Scheduler")) {
                    continue;
                }
                else if(tableDef.isTemplate() || !(refTableNames.contains(TABLE_NAME))) {
                    continue;
                }
                if(TABLE_NAME.equalsIgnoreCase("SQGeneration")) {//handled separately below
                    continue;
                }

                List<ColumnDefinition> colmnDefs= tableDef.getColumnList();
                String criteria = null;
                List<String> pkList = tableDef.getPrimaryKey().getColumnList();
                String tempColName = null;
                Iterator colmnDefsIt = (Iterator)colmnDefs.iterator();
                String columnName = null;
                String insertingColumnName = "";
                while((colmnDefsIt).hasNext()) {
                    ColumnDefinition cd = (ColumnDefinition)colmnDefsIt.next();                         
                    tempColName = cd.getColumnName();                    
                    boolean isGeneratedColumn = isGeneratedColumn(cd);
                    // GENVALUES of UVHValues is always remapped, even though isGeneratedColumn
                    // does not report it.
                    if(TABLE_NAME.equalsIgnoreCase("UVHValues") && tempColName.equalsIgnoreCase("GENVALUES") ){
                        isGeneratedColumn = true;    
                    }    
                    String quotes = "`";   // No I18N
                    insertingColumnName += quotes+tempColName+quotes+",";
                    if(isGeneratedColumn) {
                        if( criteria == null && pkList.contains(tempColName) && !(SASUserScopingEngine.isUKEnabled(moduleName))){//To Find Criteria
                            // Each id owns a block of 1000000000000 keys. The criteria keeps only
                            // rows inside the reference block, for example _ref_id 3 selects
                            // 2000000000000 to 2999999999999. Only the first generated primary key
                            // column sets it, and only when UK is off for the module; tables
                            // without it are copied whole as system tables.
                            criteria = " where "+tempColName+" >= ((_ref_id -1)*1000000000000) and "+tempColName+" <= ((_ref_id * 1000000000000) - 1)"; 
                        }
                        //To calculate Genkeys
                        tempColName = "(("+tempColName+"-((_ref_id-1)*1000000000000))+((_sq_id -1)*1000000000000))";
                        quotes ="";
                    }
                    if(columnName == null){
                        columnName = quotes+tempColName+quotes;
                    }
                    else {
                        columnName += ","+quotes+tempColName+quotes;
                    }
                }    
                // Drops the trailing comma. This assumes the table has at least one column.
                insertingColumnName = insertingColumnName.substring(0,(insertingColumnName.length()-1));
                if(criteria != null){//GEN tables
                    query = "insert into _new_dbname." + TABLE_NAME + " (" + insertingColumnName + ") select " +columnName+" from "+ newRefSchemaName +"." + TABLE_NAME+criteria;
                    if (isJDBC || !isProduction) {
						query = "insert into _new_dbname." + TABLE_NAME + " (" + insertingColumnName + ") select " + columnName + " from "
								+  refSchema + "." + TABLE_NAME + criteria;
                        gentableVsQuery.put(TABLE_NAME, query);
                    }
                    WriteInFile(genTableFile, query);           
                }
                else{//System tables
                    query = "insert into _new_dbname." + TABLE_NAME + " (" + insertingColumnName + ") select " + columnName + " from " + newRefSchemaName + "." + TABLE_NAME + "";
                    if (isJDBC || !isProduction) {
						query = "insert into _new_dbname." + TABLE_NAME + " (" + insertingColumnName + ") select " + columnName + " from "
								+  refSchema + "." + TABLE_NAME + "";
                        systableVsQuery.put(TABLE_NAME, query);
                    }
                    WriteInFile(sysTableFile,query);
                }
            }
        }
        WriteInFile(sysTableFile, "insert into _new_dbname.ISUQueryExecutionTracker values(0)");
        // The SQGeneration row gets _user_id, and its two key columns start at the base of the
        // _sq_id block. For example, _sq_id 4 gives 3000000000000.
        query = "insert into _new_dbname.SQGeneration select _user_id,((_sq_id -1)*1000000000000),ENDID,((_sq_id -1)*1000000000000),BATCHNUMBER,BATCHSIZE from "+newRefSchemaName+".SQGeneration";//To handle SQGeneration
        if (isJDBC || !isProduction) {
			query = "insert into _new_dbname.SQGeneration select _user_id,((_sq_id -1)*1000000000000),ENDID,((_sq_id -1)*1000000000000),BATCHNUMBER,BATCHSIZE from " + refSchema
					+ ".SQGeneration";
            gentableVsQuery.put("SQGeneration", query);
        }
        WriteInFile(genTableFile, query);
        long diff = System.currentTimeMillis() - sTime;
        LOGGER.info("Time taken to generate a query file in milliseconds :" + diff);
        // Only the non-JDBC mode ships the files to the master; JDBC mode relies on the in-memory
        // maps.
        if(!isJDBC) {
            AccountSizingUtil.copyFileToRemote(genFilePath, master, "gentablequery.txt");
            AccountSizingUtil.copyFileToRemote(sysFilePath, master, "systablequery.txt");
            AccountSizingUtil.copyFileToRemote(tableInfoPath, master, "reftableInfo.txt");
        }
        return newRefSchemaName;
    }
    
    /**
     * Ships the prebuilt create and insert SQL files instead of generating queries. The paths are
     * resolved relative to app.home.
     */
    private static void transferCreateAndInsertSqls(String master) throws Exception {//Copies the prebuilt create and insert SQL files to the host
        File createTableSql = new File(Configuration.getString("app.home")+"/../../ROOT/WEB-INF/conf/SAS/create.sql");
        File insert_gen_system_table = new File(Configuration.getString("app.home")+"/../../ROOT/WEB-INF/conf/SAS/insert_gen_system_table.sql");
        File insert_gen_user_table = new File(Configuration.getString("app.home")+"/../../ROOT/WEB-INF/conf/SAS/insert_gen_user_table.sql");
        File insert_nongen_table = new File(Configuration.getString("app.home")+"/../../ROOT/WEB-INF/conf/SAS/insert_nongen_table.sql");
        
        AccountSizingUtil.copyFileToRemote(createTableSql.getCanonicalPath(), master, "create.sql");
        AccountSizingUtil.copyFileToRemote(insert_gen_system_table.getCanonicalPath(), master, "insert_gen_system_table.sql");
        AccountSizingUtil.copyFileToRemote(insert_gen_user_table.getCanonicalPath(), master, "insert_gen_user_table.sql");
        AccountSizingUtil.copyFileToRemote(insert_nongen_table.getCanonicalPath(), master, "insert_nongen_table.sql");
    }

    /**
     * Drops every non-grid module first, then loads each ROOT module from conf_root, skipping
     * modules still loaded.
     */
    private static void loadRootDataDictionary() throws Exception{
        removeAllROOTModules();
        String serverHome = Configuration.getString("app.home");
        //load ROOT modules alone
        List<String> rootModules = SASUtil.getModuleNames(true);
        Set<String> alreadyLoadedModules = MetaDataUtil.getAllModuleNames();
        for(String moduleName : rootModules) {
            if(alreadyLoadedModules.contains(moduleName)) {
                continue;
            }
            String moduleDir = serverHome+"/conf_root/"+moduleName;
            // Datatype validation is switched off only while this module's data dictionary and
            // personality load.
            AppResources.setProperty("ddparser.validate.datatype", "false");
            PersistenceInitializer.loadDD(moduleName, moduleDir);
            PersistenceInitializer.loadPersonality(moduleName, moduleDir);
            AppResources.setProperty("ddparser.validate.datatype", "true"); // No I18N
            LOGGER.info("ROOT module loaded----->"+moduleName);
        }
    }

    /**
     * Keeps grid modules plus MetaPersistence and SQGen, and removes every other data dictionary.
     * All personalities are unloaded regardless.
     */
    private static void removeAllROOTModules() throws Exception {
        Configuration.getString("app.home"); 
        List<String> gridModules_ = SASUtil.getModuleNames();
        Set<String> gridModules = new HashSet<String>(gridModules_);
        Set<String> alreadyLoadedModules = MetaDataUtil.getAllModuleNames();
        List<String> rootModules = new ArrayList<String>();
        for(String module : alreadyLoadedModules){
            if(gridModules.contains(module) || module.equals("MetaPersistence") || module.equals("SQGen")){ // Keep grid and core modules loaded
                continue;
            }
            rootModules.add(module);
        }
        for(String rootModule : rootModules){
            MetaDataUtil.removeDataDictionaryConfiguration(rootModule);
            LOGGER.info("ROOT module removed----->"+rootModule);
        }
        PersonalityConfigurationUtil.unloadAllPersonalities();
    }

    
    /**
     * Runs the prepared insert queries against dbname as one transaction. An empty map does
     * nothing.
     */
    private static void loadAccountData(Map<String, String> tableVsQuery, Long sqid, Long refId, String dbname, Long dbMasterID) throws Exception {
        // For example, sqid 9000005 gives rId 5; this rId fills the _sq_id role in both paths.
        Long rId = sqid%9000000;
        if(!tableVsQuery.isEmpty()){
            Object incommThreadLocal = null;
            Connection connection = null;
            Statement stmt  = null;
            try{
                // Points the thread at the target database, and keeps the previous value for the
                // finally block.
                incommThreadLocal = SASThreadLocal.setThreadLocal(dbMasterID, dbname);
                RelationalAPI relApi = RelationalAPI.getInstance();        
                connection = relApi.getConnection();
                // Autocommit is off so all table inserts commit together at the end. It is turned
                // back on before the connection is closed.
                connection.setAutoCommit(false);      
                stmt = connection.createStatement();
                if(SASThreadLocal.isPostgresDBThread()){
                    for (Map.Entry<String, String> entry : tableVsQuery.entrySet()) {
                    String query = entry.getValue();
                    // Each Postgres entry holds five "&"-separated parts: table, generated
                    // columns, column list, criteria and source schema. The generated columns must
                    // come first in the column list, because only the first gencolumnCount entries
                    // are rewritten.
                    String[] queryParts = query.split("&");
                    String columns[] = queryParts[2].split(",");
                    String gencolumns = queryParts[1].trim();
                    // An empty string still splits into one element, so it is checked first to
                    // give a count of 0.
                    int gencolumnCount = "".equals(gencolumns) ? 0 : gencolumns.split(",").length;
                    LOGGER.info(query+" ("+gencolumns+")  len "+gencolumnCount);
                    for(int i=0; i<gencolumnCount; i++){
                        // Only values inside the refId block are remapped, and others pass through
                        // unchanged. For example, refId 2 and rId 5 turn 1000000000010 into
                        // 4000000000010.
                        columns[i] = " case when "+columns[i]+" between "+(refId-1)*1000000000000l + " and "+ (refId*1000000000000l -1)
                                +" then (("+columns[i]+"-(("+refId+"-1)*1000000000000))+((" + rId + " -1)*1000000000000)) else "+columns[i]+" end ";
                    }
                    String columnlist = " ";
                    for(int i=0; i< columns.length; i++){
                        columnlist += columns[i]+",";
                    }
                    // For the sqgeneration table, the "id" column is replaced by the sqid literal.
                    if("\"sqgeneration\"".equals(queryParts[0])){
                        columnlist = columnlist.replaceAll("\"id\"", ""+sqid);
                    }
                    columnlist = columnlist.substring(0, columnlist.length()-1);

                    // The target is dbname, and _ref_id in the criteria becomes the literal refId.
                    query = "insert into "+dbname+"."+queryParts[0]+"("+queryParts[2]+") select "+columnlist+" from "+queryParts[4]+"."+queryParts[0]+" "+queryParts[3].replace("_ref_id", ""+refId); // No I18N
                    LOGGER.log(Level.INFO, "Query is : {0}",new Object[]{query});
                    stmt.executeUpdate(query);
                }              
            }
            else{
                // Foreign key checks are off while inserting, because HashMap iteration gives no
                // order between parent and child tables. They are switched back on after the loop.
                stmt.executeUpdate("set foreign_key_checks=0");
                for (Map.Entry<String, String> entry : tableVsQuery.entrySet()) {
                    String query = entry.getValue();
                    // Fills every placeholder that createAndTransfer wrote into the query text.
                    query = query.replace("_user_id", ""+sqid);
                    query = query.replace("_sq_id", ""+rId);
                    query = query.replace("_ref_id", ""+refId);
                    query = query.replace("_new_dbname", dbname);
                    LOGGER.log(Level.INFO, "Query is : {0}",new Object[]{query});
					stmt.executeUpdate(query);
                }
                stmt.executeUpdate("set foreign_key_checks=1");
            }
                connection.commit();
                connection.setAutoCommit(true);
            }
            finally{
                com.adventnet.sas.util.DBUtil.safeClose(null, stmt, connection);
                //Restore the caller's thread local
                if(Objects.nonNull(incommThreadLocal)) {
                    SASThreadLocal.setThreadLocal(incommThreadLocal);
                }
            }
        }
    }

    /**
     * Writes SASLogStatements and ScharTracker first, then every non-template table of each
     * module. SASLogStatements is skipped in the loop because it is already written.
     */
    private static void createMetaSQLForReferenceDB(String refMaster) throws Exception {
    	String file_path = Configuration.getString("app.home");
        String createTableFile = file_path+"/createtablequery.txt";
        String createFilePath = createNewFile(createTableFile);
        SASPGSQLGenerator pgsqlGenerator = null;
        String saslogtn = "SASLogStatements";
        // Only the sasmds and sasmig adapters give a Postgres generator; any other value stops
        // here.
        if("sasmds".equals(PersistenceInitializer.getConfigurationValue("DSAdapter"))){
            pgsqlGenerator = (SASPGSQLGenerator)(SASDataSourceAdapter.getPostgresDBAdapter().getSQLGenerator());
        }
        else if("sasmig".equals(PersistenceInitializer.getConfigurationValue("DSAdapter"))){
            pgsqlGenerator = (SASPGSQLGenerator)(SASMigDataSourceAdapter.getPostgresDBAdapter().getSQLGenerator());
        }
        else{
            throw new Exception("DSAdapter should be sasmds or sasmig to perform Dataspace creation in MDS setup");
        }

    	TableDefinition def = MetaDataUtil.getTableDefinitionByName(saslogtn);
        WriteInFile(createTableFile, getCreateTableSQL(pgsqlGenerator, def));
        WriteInFile(createTableFile,"create table IF NOT EXISTS ScharTracker(TABLENAME varchar(50),COLUMNNAME varchar(50));");

        List tableModules = SASUtil.getModuleNames(false);
        tableModules.add(0, "MetaPersistence");
        tableModules.add(2, "SQGen");
        Iterator moduleIterator = tableModules.iterator();    
        while(moduleIterator.hasNext()){//Write the create queries for each module's tables
            String moduleName = (String) moduleIterator.next(); 
            DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);
            if(datadic == null){
                continue;
            }
            List<TableDefinition> tableNames = datadic.getTableDefinitions();

            Iterator tableIterator = tableNames.iterator();
            while(tableIterator.hasNext()){
                TableDefinition tableDef = (TableDefinition)tableIterator.next();
                String TABLE_NAME = tableDef.getTableName();            
                if(tableDef.isTemplate() || TABLE_NAME.equalsIgnoreCase(saslogtn)) {
                    continue;
                }
                WriteInFile(createTableFile, getCreateTableSQL(pgsqlGenerator, tableDef));
            }
        }
        AccountSizingUtil.copyFileToRemote(createFilePath, refMaster, "createtablequery.txt");
    }

    /**
     * Asks the local HTTP endpoint to create the reference DB for the cluster. The response is
     * only logged.
     */
    public static void createReferenceDatabaseWithDD(String destClusterIP) throws Exception {        
        BufferedWriter writer = null;
        OutputStream os = null;
        InputStream st = null;
        try{
            int port = PortConfigurator.getPort("sas.http.port");
            URL aURL = new URL("http://localhost:"+port+"/login/enableAutoAccountCreation");
            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();

            conn.setDoOutput( true );

            os = conn.getOutputStream();
            writer = new BufferedWriter(
                      new OutputStreamWriter(os, "UTF-8"));
            writer.write("method=createReferenceDB&clusterIP="+destClusterIP); // No I18N
            writer.flush();
            writer.close();
            os.close();
            
            // Reads the body before the status. With HttpURLConnection, an error status makes
            // getInputStream throw, so such responses end in the catch.
            st = conn.getInputStream();
            LOGGER.log(Level.INFO, "Response from ROOT war for createReferenceDB : "+new String(IOUtil.getAsBytes(st)));
            int resCode = conn.getResponseCode();
            LOGGER.log(Level.INFO, "Auto Account Creation response code : "+resCode);
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        finally{
            if(writer != null) {
                writer.close();
            }
            if(os != null) {
                os.close();
            }
            if(st != null) {
                st.close();
            }
        }        
    }
    
    public static void updateAvgDataSize(Long clusterId) throws Exception {
        updateAvgDataSize(clusterId, null);
    }

    /**
     * A null size is read from column 2 of the cluster query. The value is multiplied by 1024
     * before the update, so 500 is stored as 512000.
     */
    public static void updateAvgDataSize(Long clusterId, Long usedDBDirSize) throws Exception { //Cluster Level
        if(Objects.isNull(usedDBDirSize)) { 
            usedDBDirSize =  Long.parseLong(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetTypeAndUsedData", clusterId), 2));
        }
        String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateAvgDataSize", clusterId,(usedDBDirSize*1024));
        updateDB(sql, true);
    }

    /**
     * Resets the cluster's per-user size to DEFAULT_DATASIZEPERUSER, which is 100.
     */
    public static void setDefaultAvgDataSize(Long clusterId) throws Exception{ // Cluster Level
        String query = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateAvgDataSizePerUser", clusterId, DEFAULT_DATASIZEPERUSER);
        updateDB(query, true);
    } 
    
    /**
     * Delegates with true for the second argument.
     */
    public static void createReferenceDatabase(String destClusterIP) throws Exception{
    	createReferenceDatabase(destClusterIP, true);
    }

}
