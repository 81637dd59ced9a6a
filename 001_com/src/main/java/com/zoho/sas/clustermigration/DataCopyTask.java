/*
 * Copies customer database schemas from a source node to a destination node as step 1 of a cluster
 * migration job. run prepares the destination and builds a SchemaMigStatus table in dbsasdb on the
 * destination. That table is seeded once with the cluster's CustomerDatabase schemas that also
 * exist on the source. run then keeps picking the next pending schema and launches a remote
 * copyData command on the source over SSH. With DataCleanup, createCriteriaFiles must first fill
 * CRITERIA_FILE for every schema with a file of per-table criteria selecting only active
 * dataspaces' rows. Thread-local scoping is saved and restored around every metadata or
 * per-customer query.
 */
package com.zoho.sas.clustermigration;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.persistence.metadata.util.TemplateMetaHandler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASDataSourceAdapter;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.ds.SASMigDataSourceAdapter;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.signup.AccountImportExport;
import com.adventnet.sas.signup.CriteriaProvider;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.DBUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance serves one MigrationJob, and the source and destination IPs stay fixed for its
 * life.
 */
public class DataCopyTask implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(DataCopyTask.class.getName());

	private MigrationJob job = null;
	// copy from this IP.
	private String srcIP = null;
	// to this IP
	private String destIP = null;
	/**
	 * The same name is used to detect a copy already in progress on the source and as the first
	 * argument of the remote PROV-CMD, so the two stay matched.
	 */
	private static final String PROCESS_NAME = "copyData";

	/**
	 * Job state written when run starts; getNextSchema later writes 0 when every schema is done,
	 * and formCriteriaFileForActiveUsers may write -1.
	 */
	public static final int RUNNING_STATUS = 3;

	/**
	 * Cached result of isDDinSync; isDDsyncChecked records that a check has run at least once.
	 */
	private boolean isDDsync = false;
	private boolean isDDsyncChecked = false;

	protected DataCopyTask(MigrationJob job) {
		this.job = job;
		// The source comes from index 2 and the destination from index 0, so offLineNode needs at
		// least three entries.
		srcIP = job.offLineNode[2];
		destIP = job.offLineNode[0];
	}

	@Override
	public void run() {
		try {
			// Only step 1 is the data copy; any other step returns without changing job state.
			if (job.step != 1) {
				LOGGER.info("Invalid step");
				return;
			}
			job.updateJobState(RUNNING_STATUS);

			// create dbsasdb and state tables
			ClusterMigrationUtil.prepareNodeForImport(destIP, job.getNewClusterDBType());
			LOGGER.info("Node preparation done");

			createMigStateTables();
			LOGGER.info("State tables created");

			// Ends normally when getNextSchema returns null, that is, unfinished schemas remain
			// but none is pending; when every schema is at STEP 3 it throws SafeIgnoreException
			// instead, so the revert below is skipped.
			migrateSchemas();

			ClusterMigrationUtil.revertImportChanges(destIP, job.getNewClusterDBType());

		} catch (MigrationJob.SafeIgnoreException ex) {
			LOGGER.info("ignoring exception" + ex);
			return;
		} catch (MigrationJob.NonFatalException t) { // Job status should be running & op
										// state should be attention.
			try {
				job.markAttention(t.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception t) {
		    // A message starting with "Communications link failure" returns without marking the
		    // job exception.
		    if(t.getMessage() != null && t.getMessage().startsWith("Communications link failure")) {
			return;
		    }
			LOGGER.log(Level.SEVERE, "failed", t);
			try {
				// The empty-string prefix turns a null message into the text "null" instead of
				// passing null.
				job.markException("" + t.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * gives true if data dictionary and reference database meta are in sync.
	 */
	public static boolean isDDinSync(StringBuilder syncReport) throws Exception {
		// Becomes false in two cases: a creatable non-template table outside the sas, Scheduler,
		// MetaPersistence, Persistence and SQGen modules is missing from the reference DB, or a
		// reference table stays unmatched after all modules.
		boolean consistent = true;
		List refDetail = SASUtil.getReferenceDBDetails();
		String referencedb = (String) refDetail.get(1);
		Set<String> refTableNames = null;
		syncReport.append("-- Missing tables ----\n");
		// The reference customer's thread local is set only while listing its tables; both finally
		// blocks restore the caller's value.
		Object savedThreadLocal = SASThreadLocal.getThreadLocal();
		Long refCustID = (Long) refDetail.get(2);
		try {
			SASThreadLocal.setThreadLocal(refCustID);
			// Column 1 of the result holds the table names; a set lets each matched dictionary
			// table be removed so only extras remain.
			List<String> tables = DBUtil.getResults(QueryProvider.get(AccountSizingUtil.class.getName() + ".ShowAllTables"), 1);
			refTableNames = new HashSet<String>(tables);
			// Both names are removed in original and lower case so they are never reported as
			// extra.
			refTableNames.remove("ScharTracker");
			refTableNames.remove("ScharTracker".toLowerCase());
			refTableNames.remove("RefTablesToCleanUp");
			refTableNames.remove("RefTablesToCleanUp".toLowerCase());
		} finally {
			SASThreadLocal.setThreadLocal(savedThreadLocal);
		}
		SASThreadLocal.setThreadLocalForMetaDataAccess();
		try {
		List tableModules = SASUtil.getModuleNames();
		// MetaPersistence is scanned first and SQGen last, around the application modules.
		tableModules.add(0, "MetaPersistence");
		tableModules.add("SQGen");
		Iterator moduleIterator = tableModules.iterator();
		while (moduleIterator.hasNext()) {
			String moduleName = (String) moduleIterator.next();
			DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);
			if (datadic == null) {
				LOGGER.log(Level.INFO, "There is no data-dictionary.xml for the module : " + moduleName);
				continue;
			}

			List<TableDefinition> tableNames = datadic.getTableDefinitions();
			LOGGER.log(Level.INFO, "No. of Tables in the module " + moduleName + " : " + tableNames.size());

			for (Iterator tableIterator = tableNames.iterator(); tableIterator.hasNext();) {
				String tName = null;
				TableDefinition tableDef = (TableDefinition) tableIterator.next();
				tName = tableDef.getTableName();
				LOGGER.info("table name from dd " + tName + "" + " is table createable " + tableDef.creatable());

				if (!tableDef.isTemplate()) {
					// Both the exact name and its lower case are tried, so a lower-cased table
					// listing still matches.
					if (!refTableNames.contains(tName.toLowerCase()) && !refTableNames.contains(tName)) {

						// A missing table from these framework modules, or one that is not
						// creatable, is skipped without affecting the result.
						if (!moduleName.equalsIgnoreCase("sas") && !moduleName.equalsIgnoreCase("Scheduler") && !moduleName.equalsIgnoreCase("MetaPersistence") && !moduleName.equalsIgnoreCase("Persistence") && !moduleName.equalsIgnoreCase("SQGen") && tableDef.creatable()) {
							consistent = false;
							syncReport.append("\nTableName : " + tName + ", Module :" + moduleName);
						}

						continue;

					} else {
						// Removing both spellings keeps a matched table out of the extra-tables
						// report.
						refTableNames.remove(tName);
						refTableNames.remove(tName.toLowerCase());
					}
				} else {
					// Template instances belong to the reference customer, so they are listed
					// under its thread local and then removed from the set. The finally returns
					// to metadata access.
					try {
						SASThreadLocal.setThreadLocal(refCustID);

						TemplateMetaHandler tmh = MetaDataUtil.getTemplateHandler(datadic.getName());
						List<String> templateInstances = tmh.getTemplateTableInstances(tName);
						if (templateInstances != null) {
							for (String instance : templateInstances) {
								refTableNames.remove(instance);
								refTableNames.remove(instance.toLowerCase());
							}
						}
					} finally {
						SASThreadLocal.setThreadLocalForMetaDataAccess();
					}
				}
			}
		}
		// Anything left was matched by no dictionary table and no reference template instance, so
		// it is reported and the result becomes false.
		if (refTableNames.size() > 0) {
			consistent = false;
			syncReport.append("\n--- Extra tables in referenceDB  --\n");
			for (String tab : refTableNames) {
				syncReport.append(tab + "\n");
			}
		}
		LOGGER.info("DD Consistency Report : " + syncReport.toString());
		} finally {
			SASThreadLocal.setThreadLocal(savedThreadLocal);
		}

		return consistent;
	}

	// since both called within same thread, can avoid same call twice
	protected boolean isDDconsistent(StringBuilder buf) throws Exception {
		if (!isDDsyncChecked || !isDDsync) {
			isDDsync = isDDinSync(buf);
			isDDsyncChecked = true;
		}
		return isDDsync;
	}

	/**
	 * Defaults to true, so a failed remote check counts as a copy already running and callers back
	 * off with SafeIgnoreException instead of starting another.
	 */
	protected static boolean isRunning(String ip) {
		boolean running = true;
		try {
			running = ClusterMigrationUtil.isProcessRunning(ip, PROCESS_NAME);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "check failed ", e);

		}
		return running;
	}

	/**
	 * Best effort: a false return or an exception leaves the file in place without affecting the
	 * caller.
	 */
	private void deleteFile(String filePath) {
		try {
			if (filePath != null && !filePath.equals("")) {
				File file = new File(filePath);
				file.delete();
			}
		} catch (Exception ex) {
			LOGGER.fine("Exception wile delete file :" + ex);
		}
	}

	/**
	 * Every command built here first passes the running-process check. Mysql2Postgres commands
	 * pass the cluster's public IP after the schema; other commands pass the method (COPY_ALL or
	 * COPY_ACTIVESPACE) and the criteria file path. The root password is decrypted and
	 * single-quoted for the remote shell.
	 */
	private String constructCmd(String schema, String method, String fileName) throws Exception {
		if (isRunning(srcIP)) {
			LOGGER.info("Job already running... ");
			throw new MigrationJob.SafeIgnoreException("Job already running");
		}
		if (job.operation.contains(MigrationJob.MIG_OPERATION.Mysql2Postgres)) {
			return String.format("PROV-CMD %s %s %s %s %s %s", PROCESS_NAME, "Mysql2Postgres", destIP, GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-root-password")), schema, job.clusterDetail.publicIP);
		}
		String cmd = String.format("PROV-CMD %s %s %s %s %s %s %s", PROCESS_NAME, job.getClusterDBType(), destIP, GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-root-password")), schema, method, fileName);
		return cmd;
	}

	/**
	 * Copies only the rows selected by cfile, the criteria file createCriteriaFiles stored for
	 * this schema.
	 */
	private void migrateActiveAccount(String schema, String cfile) throws Exception {
		String cmd = constructCmd(schema, "COPY_ACTIVESPACE", cfile);
		/*
		 * {0} copyData {1} cluster db type {2} dest ip mgmt connection {3} root pwd {4} schema {5} option {6} file
		 */
		int rexecTimeout = 0;
		SASSshUtil.execute(srcIP, Configuration.convert(cmd), rexecTimeout);
	}

	/**
	 * Walks the criteria tree depth first and adds each distinct column once; a null subtree ends
	 * that branch.
	 */
	private static void addColumns(Criteria c, List<Column> collist) {
		if (c == null) {
			return;
		}
		if (c.getColumn() != null && collist.contains(c.getColumn()) == false) {
			collist.add(c.getColumn());
		}
		addColumns(c.getLeftCriteria(), collist);
		addColumns(c.getRightCriteria(), collist);
	}

	// method for both pgsql and mysql which needs complete table name
	public static String toStringCriteria(Criteria c, SQLGenerator sqlgen) {
		// col.toString() is matched literally, as a whole reference. Only occurrences followed by a
		// space are rewritten to sqlgen's table.column form.
		String toString = c.toString();
		// Example: a column whose toString is T.C is replaced only where "T.C " appears with no
		// word character or dot before it; "XT.C " or "T.C)" stays unchanged.
		List<Column> collist = new ArrayList<Column>();
		addColumns(c, collist);
		for (Column col : collist) {
			String colString = sqlgen.getDBSpecificTableName(col.getTableAlias()) + "." + sqlgen.getDBSpecificColumnName(col.getColumnName());
			// Pattern.quote and Matcher.quoteReplacement keep dots or dollar signs in names from
			// acting as regex syntax.
			toString = toString.replaceAll("(?<![\\w.])" + Pattern.quote(col.toString()) + " ", Matcher.quoteReplacement(colString + " "));
		}
		return toString;
	}

	/**
	 * Writes one schema's criteria file and returns its remote path as $HOME/copyData/...; the
	 * reference and main-site schemas get "ALL" and are copied whole. It throws if the data
	 * dictionary and reference DB differ.
	 */
	private String formCriteriaFileForActiveUsers(String schema, String msg) throws Exception {
		String outfile = null;

		List refDetail = SASUtil.getReferenceDBDetails();
		String referencedb = (String) refDetail.get(1);

		if (!referencedb.equals(schema) && !SASInitializer.getProp("mainsiteschemaname").equals(schema)) {
			// The first row gives the customer id in column 0, so the query must return at least
			// one row for this schema.
			List schemaInfo = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.signup.DBImportExport.CustomerIdForAddDBImpExpDetails", schema), 2);

			schemaInfo = (List) schemaInfo.get(0);
			Long customerId = Long.parseLong((String) schemaInfo.get(0));
			Long.valueOf(Long.parseLong((String) schemaInfo.get(1)));

			String file_path = com.zoho.conf.Configuration.getString("app.home");

			// The local name is schema_customerId_millis.txt under app.home, distinct for each
			// run.
			String genTableFile = file_path + "/" + schema + "_" + customerId + "_" + System.currentTimeMillis() + ".txt";

			String genFilePath = AccountSizingUtil.createNewFile(genTableFile);
			LOGGER.info("Table info file path : " + genTableFile);

			List<List> dataspaceIds = DBUtil.getResultAsList("select UserDomains.ID, LOGINNAME from UserDomains Left join SASAccounts on UserDomains.ID=SASAccounts.ID where CUSTOMERID=" + customerId, 2);

			LOGGER.info("Number of Dataspace in " + schema + " : " + dataspaceIds.size());
			job.updateNote(msg + " - no. of ds :" + dataspaceIds.size(), job.dataCopyNewFlow);
			Object incomingThreadLocal = SASThreadLocal.getThreadLocal();
			DataObject tableDetails = null;
			// A fixed entry with id 1 and login admin is appended, so its rows are selected along
			// with the customer's dataspaces.
			List jbossInfo = new ArrayList();
			jbossInfo.add("1");
			jbossInfo.add("admin");
			dataspaceIds.add(jbossInfo);

			StringBuilder buf = new StringBuilder();
			// The copy is refused when dictionary and reference DB differ; outside the new flow
			// the job state is first set to -1.
			if (!isDDconsistent(buf)) {
				if(!job.dataCopyNewFlow){
				job.updateJobState(-1);
				}
				throw new Exception("DataDictionary & ReferenceDB is not in sync. If new flow ClusterMigrationV2 kindly Contact SAS Team to disable the dynamic schedule " + msg);
			}

			try {
				CriteriaProvider criteriaprovider = SASUserScopingEngine.getCPInstance();

				StringBuilder criteria = null;

				SQLGenerator sqlgen = null;
				// DataSource Type
				if ("sasmig".equals(PersistenceInitializer.getConfigurationValue("DSAdapter"))) {
					switch (job.getClusterDBType()) {
					case "POSTGRES":
						sqlgen = SASMigDataSourceAdapter.getPostgresDBAdapter().getSQLGenerator();
						break;
					case "MYSQL":
						sqlgen = SASMigDataSourceAdapter.getMysqlDBAdapter().getSQLGenerator();
						break;
					}
				} else {
					if ("sasmds".equals(PersistenceInitializer.getConfigurationValue("DSAdapter"))) { //No I18N
						switch (job.getClusterDBType()) {
						case "MYSQL":
							sqlgen = SASDataSourceAdapter.getMysqlDBAdapter().getSQLGenerator();
							break;
						case "POSTGRES":
							sqlgen = SASDataSourceAdapter.getPostgresDBAdapter().getSQLGenerator();
							break;
						}
					} else {
						sqlgen = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
					}
				}
				String OR = " OR ";
				// Table metadata is read under metadata-access scoping; each template lookup
				// switches to a dataspace scope and back.
				SASThreadLocal.setThreadLocalForMetaDataAccess();
				List tableModules = SASUtil.getModuleNames();

				tableModules.add(0, "MetaPersistence");
				tableModules.add("SQGen");
				List<String> actFilColList = new ArrayList<String>();
				List<String> actFilTabList = new ArrayList<String>();
				LOGGER.log(Level.INFO, "The list of modules : " + tableModules.toString());
				Iterator moduleIterator = tableModules.iterator();
				while (moduleIterator.hasNext()) {
					String moduleName = (String) moduleIterator.next();
					DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);
					if (datadic == null) {
						LOGGER.log(Level.INFO, "There is no data-dictionary.xml for the module : " + moduleName);
						continue;
					}
					job.updateNote(msg + " - procssing module : " + moduleName, job.dataCopyNewFlow);

					List<TableDefinition> tableNames = datadic.getTableDefinitions();
					LOGGER.log(Level.INFO, "No. of Tables in the module " + moduleName + " : " + tableNames.size());

					for (Iterator tableIterator = tableNames.iterator(); tableIterator.hasNext();) {
						TableDefinition tableDef = (TableDefinition) tableIterator.next();
						String tName = tableDef.getTableName();
						List<String> templateInstances = null;

						// Template tables have instances per dataspace, and each instance gets its
						// own line; getCriteriaForTemplate ORs that dataspace's criteria with the
						// admin entry's.
						if (tableDef.isTemplate()) {
							Object savedThreadLocal = null;

							TemplateMetaHandler tmh = MetaDataUtil.getTemplateHandler(datadic.getName());

							savedThreadLocal = SASThreadLocal.getThreadLocal();

							for (List spaceInfo : dataspaceIds) {
								Long id = Long.parseLong((String) spaceInfo.get(0));
								String lName = (String) spaceInfo.get(1);
								try {
									SASThreadLocal.setThreadLocalForSQId(id);
									templateInstances = tmh.getTemplateTableInstances(tName);
									if (templateInstances != null) {
										for (String instance : templateInstances) {
											String tcriteria = getCriteriaForTemplate(id, instance, lName, criteriaprovider, sqlgen);
											// Each line has the form table#module#criteria, and
											// the criteria part may be empty.
											AccountSizingUtil.WriteInFile(genTableFile, instance + "#" + moduleName + "#" + tcriteria.toString());
										}
									}
								} finally {
									SASThreadLocal.setThreadLocal(savedThreadLocal);
								}
							}
							continue;
						}

						String TableName = tName;
						criteria = new StringBuilder();
						List<String> lines = new ArrayList<String>();
						int count = 0;
						// Criteria of successive dataspaces are joined with OR and flushed into a
						// separate line every 52 dataspaces, which keeps each expression bounded.
						for (List spaceInfo : dataspaceIds) {
							Long id = Long.parseLong((String) spaceInfo.get(0));
							String loginName = (String) spaceInfo.get(1);
							count++;
							// SQGeneration rows are selected by ID alone rather than through dump
							// criteria.
							if ("SQGeneration".equalsIgnoreCase(TableName)) {
								criteria.append("ID=" + id + " " + OR);
							} else {
								Criteria c1 = AccountImportExport.getDumpCriteria(id, TableName, loginName, criteriaprovider);
								// A null criteria for any dataspace replaces the table's lines with
								// one line of empty criteria and skips the remaining dataspaces.
								if (c1 == null) {
									lines.clear();
									lines.add(TableName + "#" + moduleName + "#");
									criteria.delete(0, criteria.length());
									break;
								} else {
									criteria.append(toStringCriteria(c1, sqlgen) + OR);
								}

							}
							// count is raised before this test, so a flush happens at 52. Example:
							// 60 dataspaces plus the admin entry give 61 entries, one line of 52
							// and one of 9.
							if (count > 51) {
								count = 0;
								// Drops the trailing " OR " so the line ends on a complete
								// criterion.
								criteria.delete(criteria.length() - OR.length(), criteria.length());
								lines.add(TableName + "#" + moduleName + "#" + (criteria.toString()));
								criteria.delete(0, criteria.length());
							}
						}
						// After a null-criteria break, criteria is empty and its single line is
						// already in lines, so nothing more is added.
						if (count > 0 && criteria.length() > 0) {
							criteria.delete(criteria.length() - OR.length(), criteria.length());
							lines.add(TableName + "#" + moduleName + "#" + (criteria.toString()));
						}
						for (String line : lines) {
							AccountSizingUtil.WriteInFile(genTableFile, line);
						}
					}
				}

				LOGGER.info("Number of Dataspace in Schema : " + schema + " = " + dataspaceIds.size());

				// copy to the node to dump.
				if (isRunning(srcIP)) {
					LOGGER.info("Job already running... ");
					deleteFile(genFilePath);

					throw new MigrationJob.SafeIgnoreException("Job already running");
				}
				// The remote name is relative to the home directory; the $HOME prefix is added
				// only to the returned path.
				outfile = "copyData/" + schema + "_clone.info_" + System.currentTimeMillis();
				SASSshUtil.execute(srcIP, "mkdir -p $HOME/copyData/");
				AccountSizingUtil.copyFileToRemote(genFilePath, srcIP, outfile);
				deleteFile(genFilePath);
				outfile = "$HOME/" + outfile;

			} finally {
				SASThreadLocal.setThreadLocal(incomingThreadLocal);

			}

		} else {
			return "ALL";
		}
		return outfile;

	}

	/**
	 * With DataCleanup, ordinary customer schemas copy only the active-account rows listed in
	 * cfile. The reference and main-site schemas, and every schema without DataCleanup, are copied
	 * whole or converted by Mysql2Postgres.
	 */
	private void migrate(String schema, String cfile) throws Exception {

		List refDetail = SASUtil.getReferenceDBDetails();
		String referencedb = (String) refDetail.get(1);

		if (isRunning(srcIP)) {
			LOGGER.info("Job already running for schema " + schema);
			throw new MigrationJob.SafeIgnoreException("Job already running");
		}

		if (job.operation.contains(MigrationJob.MIG_OPERATION.DataCleanup) && !SASInitializer.getProp("mainsiteschemaname").equals(schema) && !referencedb.equals(schema)) {
			/*
			 * When DataCleanup is part of mig activities, no need to migrate schemas which is not having user accounts.
			 */
			migrateActiveAccount(schema, cfile);
		} else {
			int rexecTimeout = 0;
			if (job.operation.contains(MigrationJob.MIG_OPERATION.Mysql2Postgres)) {

				String cmd = constructCmd(schema, "Mysql2Postgres", "");
				SASSshUtil.execute(srcIP, Configuration.convert(cmd), rexecTimeout);
			} else {
				String cmd = constructCmd(schema, "COPY_ALL", "");
				SASSshUtil.execute(srcIP, Configuration.convert(cmd), rexecTimeout);
			}

		}
	}

	/**
	 * The admin criteria for id 1 are OR-ed in only when the dataspace has criteria; with none,
	 * the result is an empty string.
	 */
	private String getCriteriaForTemplate(Long id, String tableName, String loginName, CriteriaProvider ctp, SQLGenerator sqlgen) throws Exception {
		String criteria = null;
		Criteria c1 = AccountImportExport.getDumpCriteria(id, tableName, loginName, ctp);
		if (c1 != null) {
			criteria = toStringCriteria(c1, sqlgen);
			// get jboss info
			Criteria c2 = AccountImportExport.getDumpCriteria(1l, tableName, "admin", ctp);
			if (c2 != null) {
				criteria = criteria + " OR " + toStringCriteria(c2, sqlgen);
			}
		}
		return (criteria == null ? "" : criteria);
	}

	/**
	 * Returns {schema, criteria file} for the next pending schema. It returns null when unfinished
	 * schemas exist but none is pending, and throws when any schema failed or all are done.
	 */
	private String[] getNextSchema() throws Exception {
		String schema = null;
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		String type = job.getNewClusterDBType();
		String percentage = "";
		String schemaToMove = null;
		try {
			con = DBUtil.getConnection(type, destIP, true);
			st = con.createStatement();
			if ("MYSQL".equals(type)) {
				st.execute("use dbsasdb");
				LOGGER.info("changed to : dbsasdb");
			} else {
				con.setSchema("dbsasdb");
			}

			// if any error then block everything
			rs = st.executeQuery("SELECT SCHEMA_NAME,ER_NOTE from SchemaMigStatus where STATUS<0");
			if (rs.next()) {
				throw new Exception("Copy failed in schema : " + rs.getString(1) + " ; Reason : " + rs.getString(2));
			}
			rs.close();

			// Builds a done/total string, e.g. 3 of 10 rows at STEP 3 gives "3/10", used only in
			// the job note.
			rs = st.executeQuery("  select concat_ws('/' ,(select count(*) from SchemaMigStatus where STEP=3) ," + "  (select count(*) from SchemaMigStatus)) ");
			if (rs.next()) {
				percentage = rs.getString(1);
			}
			LOGGER.fine("Completion percentage : " + percentage);

			// next batch
			rs = st.executeQuery("SELECT SCHEMA_NAME,CRITERIA_FILE from SchemaMigStatus where STATUS = 0 " + "and STEP<3  order by STEP, ( case  CRITERIA_FILE  when 'ALL' then 'Z'  else  'A' END) , SCHEMA_NAME limit 1");

			if (rs.next()) {
				schemaToMove = rs.getString(1);
				String file = rs.getString(2);

				job.updateNote("Migrating :" + schemaToMove + "; " + percentage + " - completed");

				return new String[] { schemaToMove, file };
			}
			rs.close();

			// Reached only when nothing is pending. If every row, or no row at all, is at STEP 3,
			// the job is set to state 0 and step 2, and the loop ends by SafeIgnoreException.
			rs = st.executeQuery("select SCHEMA_NAME  from SchemaMigStatus where STEP!=3");

			if (!rs.next()) {
				job.updateJobState(0);
				LOGGER.info("All schemas are migrated");
				job.updateStep(2, "Data copy done");
				throw new MigrationJob.SafeIgnoreException("All schemas are migrated");
			}
		} finally {
			DBUtil.safeClose(rs, st, con);
		}

		return null;
	}

	/**
	 * Each pick re-reads SchemaMigStatus, so the loop relies on a started schema leaving the
	 * pending state; otherwise the same schema would be picked again.
	 */
	private void migrateSchemas() throws Exception {

		// update the database.
		// pick the top one and copy.
		String[] schemaToMove = getNextSchema();
		while (schemaToMove != null) {
			migrate(schemaToMove[0], schemaToMove[1]); // SchemaName,CriteriaFile
			schemaToMove = getNextSchema();
		}
	}

	/**
	 * Creates dbsasdb and SchemaMigStatus on the destination and seeds rows only when the table is
	 * empty, so a rerun keeps earlier progress.
	 */
	private void createMigStateTables() throws Exception {
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		Connection con1 = null;
		Statement st1 = null;
		ResultSet rs1 = null;
		String type = job.getNewClusterDBType();
		try {
			con = DBUtil.getConnection(type, destIP, true);

			st = con.createStatement();
			if ("MYSQL".equals(type)) {
				// On MySQL, binary logging is turned off for this session so these statements are
				// not replicated.
				st.execute("set sql_log_bin=0");
				st.execute("Create schema if not exists dbsasdb");
				st.execute("use dbsasdb");
				LOGGER.info("changed to : dbsasdb");
			} else {
				st.execute("Create schema if not exists dbsasdb");
				con.setSchema("dbsasdb");
			}
			job.createInternalTables(job.clusterDetail, con);

			// New rows start with STATUS 0, STEP 0 and CRITERIA_FILE 'NONE'; createCriteriaFiles
			// looks for that 'NONE' value.
			st.execute("CREATE TABLE IF NOT EXISTS SchemaMigStatus" + "(SCHEMA_NAME varchar(50) primary key, STATUS integer default 0," + "STEP integer default 0, UPDATETIME bigint, ER_NOTE varchar(100), " + "CRITERIA_FILE varchar(200) default 'NONE',  " + "CORRUPTED_TABLES bigint default 0, CF_TIME bigint default 0  )");

			rs = st.executeQuery("select * from SchemaMigStatus limit 1");
			if (!rs.next()) {

				// Seeding runs under the cleanup lock, which is released with null on success or
				// with the exception on failure.
				ClusterMigrationUtil.takeCleanupLock();
				try {
					con1 = DBUtil.getConnection(type, srcIP, true);
					st1 = con1.createStatement();

					// Only schemas whose names end in db on the source node are candidates.
					String query = "show databases like '%db'";
					if (type.equals("POSTGRES")) {
						query = "select nspname from pg_catalog.pg_namespace where nspname like '%db'";
					}

					rs1 = st1.executeQuery(query);

					List<String> existingSchema = new ArrayList<String>();
					while (rs1.next()) {
						existingSchema.add(rs1.getString(1));
					}

					DBUtil.safeClose(rs1, st1, con1);

					List refDetail = SASUtil.getReferenceDBDetails();
					String referencedb = (String) refDetail.get(1);

					String sql = "select SCHEMANAME from CustomerDatabase where DBMASTERID=" + job.clusterID;

					long time = System.currentTimeMillis();

					List<String> dblist = DBUtil.getResults(sql, 1);
					con.setAutoCommit(false);

					for (String dbName : dblist) {
						// A cluster schema is inserted only if it also exists on the source. All
						// inserts, plus the Mysql2Postgres settings below, commit together in one
						// transaction.
						if (existingSchema.contains(dbName)) {
							try (PreparedStatement insertPs = con.prepareStatement("insert into SchemaMigStatus(SCHEMA_NAME,STATUS,UPDATETIME)  " + "values(?,0,?)")) {
								insertPs.setString(1, dbName);
								insertPs.setLong(2, time);
								insertPs.executeUpdate();
							}
						}
					}

					if (job.operation.contains(MigrationJob.MIG_OPERATION.Mysql2Postgres)) {
						ClusterMigrationUtil.ReplicationConf.insert(st, "encryption.key", PersistenceInitializer.getConfigurationValue("ECTag"));
						ClusterMigrationUtil.ReplicationConf.insert(st, "PgMigrationBuild", com.zoho.conf.Configuration.getString("sas.db.pgmigration.build", "server.tar"));
					}
					con.commit();
					con.setAutoCommit(true);

					job.updateNote("SchemaList populated in dbsasdb");
					ClusterMigrationUtil.releaseCleanupLock(null);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "failed", e);
					try {
						con.rollback();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					// The lock is released with the failure, the rows are rolled back and the
					// exception is rethrown.
					ClusterMigrationUtil.releaseCleanupLock(e);
					throw e;
				}
			}
			rs.close();
			// With DataCleanup, any schema still at 'NONE' makes run mark the job for attention
			// and return before copying anything.
			if (job.operation.contains(MigrationJob.MIG_OPERATION.DataCleanup)) {
				List<String> schemalist = new ArrayList<String>();
				rs = st.executeQuery("select SCHEMA_NAME from SchemaMigStatus where CRITERIA_FILE='NONE'");
				while (rs.next()) {
					schemalist.add(rs.getString(1));
				}
				rs.close();
				if (schemalist.size() > 0) {

					throw new MigrationJob.NonFatalException("Waiting for data dump criteria to complete, " + "Pending schema: " + schemalist.size());
				}
			}
		} catch (MigrationJob.NonFatalException nonFatalExcep) {
			LOGGER.info("MigrationJob.NonFatalException : " + nonFatalExcep.getMessage());
			throw nonFatalExcep;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "failed", ex);
			throw ex;
		} finally {
			DBUtil.safeClose(rs, st, con);
			DBUtil.safeClose(rs1, st1, con1);

		}
	}

	/**
	 * When DataCleanup is part of the job, fills CRITERIA_FILE one schema at a time, under the
	 * cleanup lock, for each schema still at 'NONE'. Every error is logged and swallowed here, so
	 * callers never see it.
	 */
	protected void createCriteriaFiles() {
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		String type = job.getNewClusterDBType();
		LOGGER.info("job details - cluster DB type: " + job.getNewClusterDBType() + " dest IP: " + destIP + " job.operation: " + job.operation);
		try {

			con = DBUtil.getConnection(type, destIP);

			st = con.createStatement();
			if ("MYSQL".equals(type)) {
				st.execute("use dbsasdb");
				LOGGER.info("changed to : dbsasdb");
			} else {
				st.execute("Create schema if not exists dbsasdb");
				con.setSchema("dbsasdb");
			}
			if (job.operation.contains(MigrationJob.MIG_OPERATION.DataCleanup)) {
				List<String> schemalist = new ArrayList<String>();
				rs = st.executeQuery("select SCHEMA_NAME from SchemaMigStatus where CRITERIA_FILE='NONE'");
				while (rs.next()) {
					schemalist.add(rs.getString(1));
				}
				rs.close();
				LOGGER.info("schemalist.size() " + schemalist.size());
				if (schemalist.size() > 0) {

					ClusterMigrationUtil.takeCleanupLock();
					try {
						HashMap<String, CriteriaFileFormer> totalCFthreads = new HashMap<String, CriteriaFileFormer>();
						for (int i = 0; i < schemalist.size(); i++) {
							String schema = schemalist.get(i);

							String msg = "Criteria forming for : " + schema + " (" + i + "/" + schemalist.size() + ")  ";
							long stime = System.currentTimeMillis();
							// Returns "ALL" for the reference and main-site schemas, marking those
							// rows to be copied whole.
							String file = formCriteriaFileForActiveUsers(schema, msg);
							if (file == null) {
								throw new Exception("Criteria file creation failed for schema : " + schema);
							}
							long etime = System.currentTimeMillis();
							int updated;
							// The 'NONE' condition turns the update into a no-op for an already
							// filled row, which then ends the loop through SafeIgnoreException.
							// CF_TIME stores the forming time in milliseconds.
							try (PreparedStatement updatePs = con.prepareStatement("update SchemaMigStatus set CRITERIA_FILE=? , " + "CF_TIME=? where SCHEMA_NAME=? and CRITERIA_FILE='NONE' ")) {
								updatePs.setString(1, file);
								updatePs.setLong(2, etime - stime);
								updatePs.setString(3, schema);
								updated = updatePs.executeUpdate();
							}

							job.updateNote("CriteriaFile(" + file + ") formed for : " + schema + " ; " + i + "/" + schemalist.size() + " -completed ", job.dataCopyNewFlow);
							if (updated == 0) {
								throw new MigrationJob.SafeIgnoreException("Criteria file update 0 for schema : " + schema);
							}
						}
						ClusterMigrationUtil.releaseCleanupLock(null);
					} catch (Exception ex) {
						LOGGER.severe(ex.getMessage());
						ClusterMigrationUtil.releaseCleanupLock(ex);
						job.updateNote("Exception while forming criteria files :" + ex.getMessage(), job.dataCopyNewFlow);
						throw ex;
					}

				}
			}

		} catch (Exception e) {
			LOGGER.info(e.getMessage());
			return;
		} finally {
			DBUtil.safeClose(rs, st, con);
		}
	}

	/**
	 * Thread form of formCriteriaFileForActiveUsers for one schema; it discards the returned path,
	 * logs SafeIgnoreException and drops any other exception.
	 */
	private class CriteriaFileFormer extends Thread {
		String schema = null;
		String file = null;
		String msg = null;
		DataCopyTask job = null;

		public CriteriaFileFormer(String schema, String msg, DataCopyTask task) {
			this.schema = schema;
			this.msg = msg;
			job = task;
		}

		public void run() {

			try {
				job.formCriteriaFileForActiveUsers(schema, msg);
			} catch (MigrationJob.SafeIgnoreException ignored) {
				LOGGER.info("Ignoring criteria dump failure : " + ignored.getMessage());

			} catch (Exception ex) {

			}

		}

	}
}
