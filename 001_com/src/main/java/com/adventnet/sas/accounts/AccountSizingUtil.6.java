package com.adventnet.sas.accounts;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.schema.analyze.SchemaAnalyzerUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASDataSourceAdapter;
import com.adventnet.sas.ds.SASMigDataSourceAdapter;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.adventnet.sas.ds.mysql.SASMysqlSQLGenerator;
import com.adventnet.sas.ds.postgres.SASPGSQLGenerator;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.DBUtil;
import com.zoho.conf.Configuration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compares the reference schema with the data dictionaries and writes per-table transfer query
 * files that copy reference data into a new account, rebasing generated IDs into that account's
 * block.
 */
public class AccountSizingUtil {

	
	private static final Logger LOGGER = Logger.getLogger(AccountSizingUtil.class.getName());

	/**
	 * Filled by pgcreateAndTransfer only in JDBC mode or outside production, and replaced on each
	 * such call. Otherwise it stays as it was.
	 */
	private static HashMap<String, String> gentableVsQuery =  null; // No I18N

	private static HashMap<String, String> systableVsQuery =  null;//No I18N

	private static boolean isReferenceDBAndDataDictionaryInSync(boolean loadRootDD) throws Exception {
		if(loadRootDD){
			loadRootDataDictionary();
		}
		List referenceDetail = SASUtil.getReferenceDBDetails();
		if (!referenceDetail.isEmpty()) {
			String refMaster = (String) referenceDetail.get(0);
			String refSchema = (String) referenceDetail.get(1);
			Object incomingThreadLocal = SASThreadLocal.getThreadLocal();
			Long refCustomerID = null;
			Set<String> refTableNames = null;
			try
			{
				refCustomerID = DBUtil.getResultSetAsLong(QueryProvider.get( "com.adventnet.sas.accounts.AccountSizingUtil.GetCustomerID",refSchema));
				// Queries run under the reference schema's customer ID. The finally block puts the
				// caller's thread-local value back on both success and failure.
				SASThreadLocal.setThreadLocal(refCustomerID);
				List<String> tables = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.ShowAllTables"),1);
				refTableNames = new HashSet<String>(tables);  
			}
			finally
			{
				SASThreadLocal.setThreadLocal(incomingThreadLocal);
			}
			LOGGER.fine("Total table in reference schema : " + refTableNames.size());
			List tableModules = SASUtil.getModuleNames(false);  
			// MetaPersistence goes in at index 0, and SQGen goes in at index 2, after the first
			// module returned by getModuleNames. That list must be mutable and hold at least one
			// module, or add(2) throws IndexOutOfBoundsException.
			tableModules.add(0,"MetaPersistence"); 
			tableModules.add(2,"SQGen");           // USE this module for adding Generation related table details
			Iterator moduleIterator = tableModules.iterator();
			while (moduleIterator.hasNext()) {
				String moduleName = (String) moduleIterator.next();
				DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);
				if(datadic == null){
					continue;
				}
				List<TableDefinition> tableNames = datadic.getTableDefinitions();
				Iterator tableIterator = tableNames.iterator();
				List<String> moduleTables = new ArrayList<String>();
				while(tableIterator.hasNext()){
					TableDefinition tableDef = (TableDefinition)tableIterator.next();
					String TABLE_NAME  = tableDef.getTableName();
					if(tableDef.isTemplate()){
						continue;
					}
					// Matched names are removed in both cases. Whatever is left after all modules
					// counts as an extra table in the reference database.
					if(refTableNames.contains(TABLE_NAME) || refTableNames.contains(TABLE_NAME.toLowerCase())){
						refTableNames.remove(TABLE_NAME);
						refTableNames.remove(TABLE_NAME.toLowerCase());
						moduleTables.add(TABLE_NAME);
					}
					else{
						// Tables missing from the reference database are tolerated only for these
						// modules. Any other module with a missing table fails the check at once.
						if (moduleName.equalsIgnoreCase("sas") || moduleName.equalsIgnoreCase("Scheduler") || moduleName.equalsIgnoreCase("MetaPersistence") || moduleName.equalsIgnoreCase("Persistence") || moduleName.equalsIgnoreCase("SQGen")) {   // missing tables of these modules are ignored
						}else{
							LOGGER.severe("Module : "+moduleName+" , Table : "+TABLE_NAME + " not present in reference ");
							return false;
						}
					}
				}
				// These modules are never passed to the schema diff.
				if (moduleName.equalsIgnoreCase("sas") || moduleName.equalsIgnoreCase("Scheduler") || moduleName.equalsIgnoreCase("MetaPersistence") || moduleName.equalsIgnoreCase("Persistence") || moduleName.equalsIgnoreCase("SQGen")) {   // these modules are not checked for schema diffs
					continue;
				}
				try{
					// The diff must run under the reference customer's scope. The incoming scope
					// is restored even if the analyzer throws.
					SASThreadLocal.setThreadLocal(refCustomerID);
					boolean diff = SchemaAnalyzerUtil.isDiffExists(moduleTables);
					if(diff){
						LOGGER.info("Diff in module : "+moduleName);
						return false;
					}
				}
				finally
				{
					SASThreadLocal.setThreadLocal(incomingThreadLocal);
				}
			}
			// Tables present in the reference schema but claimed by no data dictionary also mean
			// the two are out of sync.
			if(refTableNames.size() > 0){
				LOGGER.info("Extra tables in db : "+refTableNames);
				return false;
			}
			LOGGER.fine(" No Diff ");
			return true;
		}
		// With no reference database configured, the result is always "not in sync".
		return false;
	}

	private static void mysqlToPostgresCreateAndTransfer (String host,String refSchema,String destClusterIp) throws Exception {
		String file_path = Configuration.getString("app.home");
		String query = null;
		String genTableFile = file_path+"/gentablequery.txt"; // No i18n
		String sysTableFile = file_path+"/systablequery.txt"; // No i18n
		String genFilePath = createNewFile(genTableFile);
		String sysFilePath = createNewFile(sysTableFile);

		final String ecTag   =  PersistenceInitializer.getConfigurationValue("ECTag");    //No I18N
		final String pgEncryptFunc = "pgp_sym_encrypt( convert_from(#columnName#,'utf-8'),'"+ecTag+"')";    //No I18N
		final String mysqlDecryptFunc = "AES_DECRYPT(#columnName#,'"+ecTag+"')";     //No I18N
		String delimiter = "#"; // No I18N
		Long dbClusterId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId",destClusterIp));
		boolean isRefSchemaExists = DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.IsReferenceSchemaExists",dbClusterId,refSchema));
		LOGGER.log(Level.INFO, " test : "+dbClusterId+" "+refSchema);
		boolean isAccountCreation = true;
		// An app.home path containing ROOT marks the non-account-creation context. Only that
		// context may create the reference database.
		if(file_path.contains("ROOT")){ // No i18n
			isAccountCreation =false;
		}
		if(!isRefSchemaExists){
			if(isAccountCreation){
                throw new Exception("ReferenceDB cannot be created through grid context."); // No i18n
			}
			createReferenceDatabase(destClusterIp, false);
		}
		// The check is repeated because the reference database may have just been created above.
		isRefSchemaExists = DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.IsReferenceSchemaExists",dbClusterId,refSchema));
		if(!isRefSchemaExists){
			throw new Exception("ReferenceDB not yet created in : "+destClusterIp); // No i18n
		}
		SASMysqlSQLGenerator mysqlGenerator = null;
		SASPGSQLGenerator pgsqlGenerator = null;
		// The generators are assigned only for the sasmds and sasmig adapters. Any other adapter
		// leaves both null.
		if("sasmds".equals(PersistenceInitializer.getConfigurationValue("DSAdapter"))){  // NO I18N
			mysqlGenerator = (SASMysqlSQLGenerator)SASDataSourceAdapter.getMysqlDBAdapter().getSQLGenerator();
			pgsqlGenerator = (SASPGSQLGenerator)SASDataSourceAdapter.getPostgresDBAdapter().getSQLGenerator();
		}else if("sasmig".equals(PersistenceInitializer.getConfigurationValue("DSAdapter"))){  // NO I18N
			mysqlGenerator = (SASMysqlSQLGenerator)SASMigDataSourceAdapter.getMysqlDBAdapter().getSQLGenerator();
			pgsqlGenerator = (SASPGSQLGenerator)SASMigDataSourceAdapter.getPostgresDBAdapter().getSQLGenerator();
		}
		Object incomingThreadLocal = SASThreadLocal.getThreadLocal(); 
		Set<String> refTableNames = null;
		try
		{
			Long customerID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetCustomerID",refSchema));
			SASThreadLocal.setThreadLocal(customerID);
			List<String> tables = DBUtil.getResults( QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.ShowAllTables"),1);
			refTableNames = new HashSet<String>(tables);  
		}
		finally
		{
			SASThreadLocal.setThreadLocal(incomingThreadLocal);
		}
		long sTime = System.currentTimeMillis();
		List tableModules = SASUtil.getModuleNames(isAccountCreation);
		tableModules.add(0,"MetaPersistence"); // No i18n
		tableModules.add(2,"SQGen"); // No i18n
		Iterator moduleIterator = tableModules.iterator();
		while (moduleIterator.hasNext()) {
			String moduleName = (String) moduleIterator.next();
			DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);
			if(datadic == null){
				continue;
			}
			List<TableDefinition> tableNames = datadic.getTableDefinitions();
			Iterator tableIterator = tableNames.iterator();
			while(tableIterator.hasNext()){
				TableDefinition tableDef = (TableDefinition)tableIterator.next();
				String TABLE_NAME  = tableDef.getTableName();
				if(tableDef.isTemplate()){
					continue;
				}
				// Unlike the other two methods, only an exact-case match against the reference
				// table list is accepted here.
				if(!refTableNames.contains(TABLE_NAME)){
					continue;
				}
				if (moduleName.equalsIgnoreCase("sas") || moduleName.equalsIgnoreCase("Scheduler")) {  // No i18n // No need to transfer from the sas
					continue;
				}
				List<ColumnDefinition> colmnDefs = tableDef.getColumnList();
				String criteria =null;
				List<String> pkList = tableDef.getPrimaryKey().getColumnList();
				String columnName =null;
				Iterator colmnDefsIt = colmnDefs.iterator();
				String columnlist = "" ;
				String pgTransferCollist = "";
				String mysqlTransferCollist = "";
				String specialUpdates = "";
				boolean isSQGenerationTable = TABLE_NAME.equalsIgnoreCase("SQGeneration");
				if(isSQGenerationTable) {
					// SQGeneration bypasses the column loop. The new row's ID is :_user_id,
					// STARTID and CURRENTID both start at the new block base (sq_id-1)*10^12, and
					// ENDID, BATCHNUMBER and BATCHSIZE are copied unchanged.
					pgTransferCollist = ":_user_id,((:_sq_id -1)*1000000000000),ENDID,((:_sq_id -1)*1000000000000),BATCHNUMBER,BATCHSIZE,"; // No i18n
					mysqlTransferCollist = ":_user_id,((:_sq_id -1)*1000000000000),ENDID,((:_sq_id -1)*1000000000000),BATCHNUMBER,BATCHSIZE,"; // No i18n
					columnlist = "ID,STARTID,ENDID,CURRENTID,BATCHNUMBER,BATCHSIZE,"; // No i18n
					criteria = "ID=:_ref_id"; // No I18N
				}
				while (colmnDefsIt.hasNext()&&!isSQGenerationTable) {
					ColumnDefinition cd = (ColumnDefinition)colmnDefsIt.next();
					columnName = cd.getColumnName();
					String pgcolumnname = pgsqlGenerator.getDBSpecificColumnName (columnName);
					String mysqlcolumnname = mysqlGenerator.getDBSpecificColumnName (columnName);
					boolean isGeneratedColumn = isGeneratedColumn(cd);
					if(TABLE_NAME.equalsIgnoreCase("UVHValues") && columnName.equalsIgnoreCase("GENVALUES")){ // UVHValues.GENVALUES is treated as a generated column
						isGeneratedColumn = true;
					}
					columnlist = columnlist+pgcolumnname+",";
					if(isGeneratedColumn){
						// The criteria comes from the first generated column that is part of the
						// primary key. Later generated columns never replace it.
						if(criteria == null && pkList.contains(columnName)){
							if(!SASUserScopingEngine.isUKEnabled(moduleName)){
								// This selects only rows inside the reference block
								// [(ref_id-1)*10^12, ref_id*10^12 - 1]. For ref_id 2 that is
								// 1000000000000 to 1999999999999. It is skipped when the module
								// has UK scoping enabled, and such tables then land in the system
								// file.
								criteria = pgcolumnname+" >= ((:_ref_id -1)*1000000000000) and "+pgcolumnname+" <= ((:_ref_id*1000000000000) - 1)";  // No i18n
							} 
						}
						// Generated IDs are moved from the reference block into the new account's
						// block by subtracting (ref_id-1)*10^12 and adding (sq_id-1)*10^12. For
						// example, with ref_id 2 and sq_id 5, 1000000000042 becomes 4000000000042.
						mysqlcolumnname     = "((" + mysqlcolumnname + "-((:_ref_id-1)*1000000000000))+((:_sq_id -1)*1000000000000))"; // No i18n
						pgcolumnname     = "((" + pgcolumnname + "-((:_ref_id-1)*1000000000000))+((:_sq_id -1)*1000000000000))"; // No i18n
					}
					else if(cd.getDataType().equalsIgnoreCase("SCHAR") || cd.getDataType().equalsIgnoreCase("SBLOB")){
						// Encrypted columns are decrypted on the MySQL side and re-encrypted on
						// PostgreSQL with the same ECTag key. The re-encryption runs through
						// specialUpdates after the insert.
						mysqlcolumnname = mysqlDecryptFunc.replaceAll("#columnName#",mysqlcolumnname);
						specialUpdates += pgcolumnname+"="+pgEncryptFunc.replaceAll("#columnName#",pgcolumnname)+",";
					}
					else if(cd.getDataType().equalsIgnoreCase("BLOB")){  // No i18n
						// BLOBs travel as hex text and are decoded back to bytes on PostgreSQL by
						// the matching specialUpdates entry.
						mysqlcolumnname = "Hex(" + mysqlcolumnname +")";   // No i18n
						specialUpdates += pgcolumnname +"=decode(convert_from("+pgcolumnname+",'utf8'),'hex'),";
					}
					mysqlTransferCollist = mysqlTransferCollist+mysqlcolumnname+",";
					pgTransferCollist = pgTransferCollist+pgcolumnname+",";
				}
				// Each list ends with a trailing comma that is cut off here. A table with no
				// columns would make substring throw StringIndexOutOfBoundsException.
				columnlist = columnlist.substring(0,columnlist.length() - 1);
				pgTransferCollist = pgTransferCollist.substring(0,pgTransferCollist.length() - 1);
				mysqlTransferCollist = mysqlTransferCollist.substring(0,mysqlTransferCollist.length() - 1);
				if(!"".equals(specialUpdates)){
					specialUpdates =  specialUpdates.substring(0,specialUpdates.length() - 1);
				}
				if(criteria != null){
					// Line layout is table#pgTable#mysqlCols#pgCols#columns#criteria#updates.
					// System tables get an empty criteria field, which shows up as two adjacent
					// delimiters.
					query = TABLE_NAME+delimiter+pgsqlGenerator.getDBSpecificTableName(TABLE_NAME)+delimiter+mysqlTransferCollist+delimiter+pgTransferCollist+delimiter+columnlist+delimiter+criteria+delimiter+specialUpdates;
					WriteInFile(genTableFile,query);
				}
				else{
					query = TABLE_NAME+delimiter+pgsqlGenerator.getDBSpecificTableName(TABLE_NAME)+delimiter+mysqlTransferCollist+delimiter+pgTransferCollist+delimiter+columnlist+delimiter+delimiter+specialUpdates;
					WriteInFile(sysTableFile,query);
				}
			}
		}
		long diff = System.currentTimeMillis() - sTime;
		LOGGER.info("Time taken to generate a query file in milliseconds :"+diff);
		copyFileToRemote(genFilePath, host,"gentablequery.txt"); // No i18n
		copyFileToRemote(sysFilePath, host,"systablequery.txt"); // No i18n
	}

	private static void pgcreateAndTransfer (String host,String refSchema,boolean isJdbcMode) throws Exception {
		String query = null;
		String file_path = Configuration.getString("app.home");
		String genTableFile = file_path+"/gentablequery.txt"; // No i18n
		String sysTableFile = file_path+"/systablequery.txt"; // No i18n
		SQLGenerator pgsqlgen = null;
		String genFilePath = createNewFile(genTableFile);
		String sysFilePath = createNewFile(sysTableFile);
		boolean isProduction = Configuration.getBoolean("production");
		boolean generateDDL = "sasmig".equals(PersistenceInitializer.getConfigurationValue("DSAdapter"));  // NO I18N
		String createTableFile = file_path+"/createtablequery.txt";    // NO I18N
		String createFilePath = createNewFile(createTableFile);
		String saslogtn = "SASLogStatements"; // No i18n
		generateDDL = false;
		boolean isAccountCreation = true;
		if(file_path.contains("ROOT")){ // No i18n
		    isAccountCreation =false;
		}
		if(generateDDL){
			LOGGER.info("DDL generation for : sasmig");
			pgsqlgen = SASMigDataSourceAdapter.getPostgresDBAdapter().getSQLGenerator();
			TableDefinition def = MetaDataUtil.getTableDefinitionByName(saslogtn);
			WriteInFile(createTableFile,"create table IF NOT EXISTS ScharTracker(TABLENAME varchar(50),COLUMNNAME varchar(50));"); // NO I18N
			WriteInFile(createTableFile,getCreateTableSQL(pgsqlgen, def)); // NO I18N
		}
		else{  
			pgsqlgen = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
		}
		// Fresh LinkedHashMaps keep table order in step with the order of the file lines.
		if(isJdbcMode || !isProduction){
			gentableVsQuery = new LinkedHashMap<String, String>();
			systableVsQuery =  new LinkedHashMap<String, String>();//No I18N
		}
		Object incomingThreadLocal = SASThreadLocal.getThreadLocal(); 
		Set<String> refTableNames = null;
		try
		{
			Long customerID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetCustomerID",refSchema));
			SASThreadLocal.setThreadLocal(customerID);
			List<String> tables = DBUtil.getResults(QueryProvider.get( "com.adventnet.sas.accounts.AccountSizingUtil.ShowAllTables"),1);
			refTableNames = new HashSet<String>(tables);  
		}
		finally
		{
			SASThreadLocal.setThreadLocal(incomingThreadLocal);
		}
		long sTime = System.currentTimeMillis();
		List tableModules = SASUtil.getModuleNames(isAccountCreation);
		tableModules.add(0,"MetaPersistence"); // No i18n
		tableModules.add(2,"SQGen"); // No i18n
		Iterator moduleIterator = tableModules.iterator();
		while (moduleIterator.hasNext()) {
			String quotes = "\"";//No I18N
			String moduleName = (String) moduleIterator.next();
			DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);
			if(datadic == null){
				continue;
			}
			List<TableDefinition> tableNames = datadic.getTableDefinitions();
			Iterator tableIterator = tableNames.iterator();
			while(tableIterator.hasNext()){
				TableDefinition tableDef = (TableDefinition)tableIterator.next();
				String TABLE_NAME  = tableDef.getTableName();
				if(!(!generateDDL || tableDef.isTemplate() || TABLE_NAME.equals(saslogtn))){
					WriteInFile(createTableFile,getCreateTableSQL(pgsqlgen, tableDef));
				}
				if (moduleName.equalsIgnoreCase("sas") || moduleName.equalsIgnoreCase("Scheduler")) {  // No i18n // No need to transfer from the sas
					continue;
				}
				String dbspecificTableName = pgsqlgen.getDBSpecificTableName(TABLE_NAME);
				if(tableDef.isTemplate()){
					continue;
				}
				// The reference listing may hold lower-cased names, so both forms are accepted.
				if(!refTableNames.contains(TABLE_NAME.toLowerCase()) && !refTableNames.contains(TABLE_NAME)){
					continue;
				}
				// SQGeneration is written once after the loop, using a fixed line.
				if(TABLE_NAME.equalsIgnoreCase("SQGeneration")){
					continue;
				}
				List<ColumnDefinition> colmnDefs = tableDef.getColumnList();
				String criteria =null;
				List<String> pkList = tableDef.getPrimaryKey().getColumnList();
				String tempColName =null;
				Iterator colmnDefsIt = colmnDefs.iterator();
				String insertingColumnName = "" ;
				String generatedColumns = "" ;
				String non_generatedColumns = "" ;
				String dbspecificColumnName = "" ;
				while (colmnDefsIt.hasNext()) {
					ColumnDefinition cd = (ColumnDefinition)colmnDefsIt.next();
					tempColName = cd.getColumnName();
					boolean isGeneratedColumn = isGeneratedColumn(cd);
					if(TABLE_NAME.equalsIgnoreCase("UVHValues") && tempColName.equalsIgnoreCase("GENVALUES")){ // UVHValues.GENVALUES is treated as a generated column
						isGeneratedColumn = true;
					}
					quotes = "\"";//No I18N
					dbspecificColumnName = pgsqlgen.getDBSpecificColumnName(tempColName);
					insertingColumnName =null;
					if(isGeneratedColumn){
						if(criteria == null && pkList.contains(tempColName)) {
							if(!SASUserScopingEngine.isUKEnabled(moduleName)){
								criteria = " where "+dbspecificColumnName+" >= ((_ref_id -1)*1000000000000) and "+dbspecificColumnName+" <= (((_ref_id )*1000000000000) - 1)";  // No i18n
							}
						}
					} 
					if(isGeneratedColumn){
						generatedColumns += dbspecificColumnName+",";
					}
					else{
						non_generatedColumns+=dbspecificColumnName+",";
					}
				}
				if(non_generatedColumns.equals("")){
					insertingColumnName =generatedColumns.substring(0,generatedColumns.length() - 1);
				}
				else{
					// Generated columns always come first, so the insert list and the select list
					// share one column order.
					insertingColumnName = generatedColumns+non_generatedColumns.substring(0,non_generatedColumns.length() - 1);
				}
				if(criteria != null){
					// A non-null criteria means at least one generated key column exists, so this
					// trim cannot run on an empty string.
					generatedColumns = generatedColumns.substring(0,generatedColumns.length() - 1);
					// Fields are separated by '&': table, generated columns, insert columns, then
					// the select statement.
					query = dbspecificTableName+"&"+generatedColumns+"&"+insertingColumnName+"&select "+insertingColumnName+" from "+dbspecificTableName+" "+criteria; // No i18n
					if(isJdbcMode || !isProduction){
						// In JDBC or non-production mode the select is replaced by the bare
						// criteria plus the reference schema.
						query = dbspecificTableName+"&"+generatedColumns+"&"+insertingColumnName+"&"+criteria+"&"+refSchema; // No i18n
						gentableVsQuery.put(dbspecificTableName, query);
					}


					WriteInFile(genTableFile,query);
				}
				else{
					// System tables have no generated-column field, so it is written as a single
					// space.
					query = dbspecificTableName+"& &"+insertingColumnName+" &select "+insertingColumnName+" from "+dbspecificTableName; // No i18n
					if(isJdbcMode || !isProduction){  
						query = dbspecificTableName+"& &"+insertingColumnName+"& &"+refSchema; // No i18n
						systableVsQuery.put(dbspecificTableName, query);
					}
					WriteInFile(sysTableFile,query);
				}
			}
		}
		// This selects the reference SQGeneration rows whose STARTID falls in the reference block.
		query = "\"sqgeneration\"&\"startid\",\"endid\",\"currentid\"&\"startid\",\"endid\",\"currentid\",\"id\",\"batchnumber\",\"batchsize\"&select  \"startid\",\"endid\",\"currentid\",\"id\",\"batchnumber\",\"batchsize\"  from \"sqgeneration\"  where \"startid\" >= ((_ref_id -1)*1000000000000) and \"startid\" <= (((_ref_id )*1000000000000) - 1)"; // No i18n
		if(isJdbcMode || !isProduction){ 
			query = "\"sqgeneration\"&\"startid\",\"endid\",\"currentid\"&\"startid\",\"endid\",\"currentid\",\"id\",\"batchnumber\",\"batchsize\"&where \"startid\" >= ((_ref_id -1)*1000000000000) and \"startid\" <= (((_ref_id )*1000000000000) - 1)&"+refSchema; // No i18n
			gentableVsQuery.put("\"sqgeneration\"",query);
		}
		WriteInFile(genTableFile,query);
		long diff = System.currentTimeMillis() - sTime;
		LOGGER.info("Time taken to generate a query file in milliseconds :"+diff);
		// In JDBC mode the files are left local. The queries are then kept in the static maps.
		if(!isJdbcMode){
			copyFileToRemote(genFilePath, host,"gentablequery.txt"); // No i18n
			copyFileToRemote(sysFilePath, host,"systablequery.txt"); // No i18n
		}
		if(generateDDL){
			copyFileToRemote(createFilePath, host,"createtablequery.txt"); // no i18n
		}
	}


}
