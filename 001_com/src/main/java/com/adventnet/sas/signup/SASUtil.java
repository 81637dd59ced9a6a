package com.adventnet.sas.signup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sas.accounts.AccountUtil;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.adventnet.sas.util.DBUtil;
import com.zoho.conf.Configuration;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dataspace (space) and schema bookkeeping of the grid: module list, reference schema, cluster
 * types, schema creation, reserving a free space for a new account and the free-space counts.
 * A space is a UserDomains row; it is free while no SASAccounts row has its ID.
 */
public class SASUtil {

	private static final Logger LOGGER = Logger.getLogger(SASUtil.class.getName());
	private static final String Q = "com.adventnet.sas.signup.SASUtil.";

	/** Modules of conf/module.xml, in their order. */
	public static List<String> getModuleNames() throws Exception {
		return getModuleNames(true);
	}

	/** Modules of conf/module.xml; without includeSAS the grid's own SAS and SAS_TEMP modules are left out. */
	public static List<String> getModuleNames(boolean includeSAS) throws Exception {
		DataObject module = Xml2DoConverter.transform(Configuration.getString("app.home") + "/conf/module.xml");
		List<String> names = new ArrayList<>();
		Iterator it = module.get("Module", "MODULENAME");
		while (it.hasNext()) {
			String name = (String) it.next();
			if (includeSAS || !("SAS".equalsIgnoreCase(name) || "SAS_TEMP".equalsIgnoreCase(name))) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Modules of a dataspace schema, in the order their tables must be created: the framework's first. The
	 * modules that a move dumps from a space's schema, SAS included (the move reads the space's TableDetails);
	 * the space's SQGeneration is the framework's (SQGen), which the schema's copy from its reference fills.
	 */
	public static List<String> getTableDependencyInfo() throws Exception {
		List<String> modules = getModuleNames();
		modules.add(0, "MetaPersistence");
		modules.add(1, "SQGen");
		return modules;
	}

	/** [cluster IP, schema name, customer ID (Long)] of the REFERENCE space's schema; empty when there is none. */
	public static List getReferenceDBDetails() throws Exception {
		List<List> rows = DBUtil.getResultAsList(QueryProvider.get(Q + "GetReferenceDBDetails", "REFERENCE"), 3);
		if (rows.isEmpty()) {
			return new ArrayList();
		}
		List detail = new ArrayList(rows.get(0));
		detail.set(2, Long.valueOf((String) detail.get(2)));
		return detail;
	}

	/** MYSQL or POSTGRES, the DB type of the cluster with that IP. */
	public static String getClusterType(String clusterIp) throws Exception {
		return DBUtil.getResult(QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetDBTypeForClusterIP", clusterIp), 1);
	}

	public static boolean isPostgresCluster(String clusterIp) throws Exception {
		return "POSTGRES".equalsIgnoreCase(getClusterType(clusterIp));
	}

	public static boolean isMysqlCluster(String clusterIp) throws Exception {
		return "MYSQL".equalsIgnoreCase(getClusterType(clusterIp));
	}

	/** A new schema name from the offline DB counter: db<n>odb. */
	public static String getSchemaName() throws Exception {
		return getSchemaName(false);
	}

	/** As getSchemaName(); the reference schema is named db<n>ref. */
	public static String getSchemaName(boolean isReference) throws Exception {
		DBUtil.executeUpdate(QueryProvider.get(Q + "IncrementOffLineDBCount"));
		Long count = DBUtil.getResultSetAsLong(QueryProvider.get("com.zoho.sas.servlet.DBUpgradeServlet.GetOffLineDBCount"));
		return "db" + count + (isReference ? "ref" : "odb");
	}

	public static Long createCustomer() throws Exception {
		return AccountUtil.createCustomer();
	}

	public static void createDatabase(String schemaName, Connection connection) throws Exception {
		String sql = SASThreadLocal.isPostgresDBThread() ? "create schema " + schemaName : "create database " + schemaName;
		try (Statement stmt = connection.createStatement()) {
			stmt.execute(sql);
		}
	}

	/** Creates the tables of the modules in the thread's current schema; template tables only withTemplates. */
	public static void createModuleTables(List tableModules, boolean withTemplates) throws Exception {
		Connection con = RelationalAPI.getInstance().getConnection();
		try (Statement stmt = con.createStatement()) {
			for (Object module : tableModules) {
				DataDictionary dd = MetaDataUtil.getDataDictionary((String) module);
				if (dd == null) {
					continue;
				}
				for (Object td : dd.getTableDefinitions()) {
					TableDefinition tableDef = (TableDefinition) td;
					if (tableDef.isTemplate() && !withTemplates) {
						continue;
					}
					stmt.execute(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForCreateTable(tableDef));
				}
			}
		} finally {
			con.close();
		}
	}

	/**
	 * Makes a new schema on the main cluster with the module tables and records it as a new
	 * customer database; returns its CUSTOMERID.
	 */
	public static Long createDataspace(String schemaName) throws Exception {
		Long clusterId = DSParams.DBMASTERID;
		Object old = SASThreadLocal.setToAdminDatabase(clusterId);
		Connection con = RelationalAPI.getInstance().getConnection();
		try {
			createDatabase(schemaName, con);
		} finally {
			con.close();
			SASThreadLocal.setThreadLocal(old);
		}
		old = SASThreadLocal.setThreadLocal(clusterId, schemaName);
		try {
			createModuleTables(getTableDependencyInfo(), false);
		} finally {
			SASThreadLocal.setThreadLocal(old);
		}
		Long customerId = createCustomer();
		DataObject dobj = DataAccess.constructDataObject();
		Row row = new Row("CustomerDatabase");
		row.set("CUSTOMERID", customerId);
		row.set("DBMASTERID", clusterId);
		row.set("SCHEMANAME", schemaName);
		dobj.addRow(row);
		// the schema's space: the next space ID of the sequence state
		DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.UpdateIdOfSeqState"));
		row = new Row("UserDomains");
		row.set("ID", DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState")));
		row.set("CUSTOMERID", customerId);
		dobj.addRow(row);
		DataAccess.add(dobj);
		LOGGER.log(Level.INFO, "Dataspace schema {0} created for customer {1}", new Object[] {schemaName, customerId});
		return customerId;
	}

	/**
	 * Gives the login name a free space (the lowest free one, of database cluster localSQID when
	 * given) and adds dao's rows with it. Returns the space ID, or -1 when no space is free.
	 */
	public static long reserveDataSpace(String loginName, DataObject dao, String keyz, Long localSQID, String... plugin) throws Exception {
		Long id = DBUtil.getResultSetAsLong(localSQID != null ? QueryProvider.get(Q + "GetFreeSpaceInCluster", localSQID) : QueryProvider.get(Q + "GetFreeSpace"));
		if (id == null || id <= 0) {
			return -1;
		}
		DataObject accounts = dao != null ? dao : DataAccess.constructDataObject();
		Row row = new Row("SASAccounts");
		row.set("ID", id);
		row.set("LOGINNAME", loginName);
		row.set("LINKEDLOGINNAME", loginName);
		accounts.addRow(row);
		DataAccess.add(accounts);
		DBUtil.executeUpdate(QueryProvider.get(Q + "IncrementUsedDataspace", id));
		DBUtil.executeUpdate(QueryProvider.get(Q + "DecrementFreeAccountInfo", id));
		LOGGER.log(Level.INFO, "Space {0} reserved for {1}", new Object[] {id, loginName});
		return id;
	}

	/**
	 * Development mode: keeps at least "sas.dev.min.free.dataspace" (default 10) free spaces in
	 * the main schema by adding UserDomains rows with the next space IDs of the sequence state,
	 * which the schemas of a dataspace creation take theirs from too, each with its id range
	 * (SQGeneration) for the space's own sequence.
	 */
	public static void checkAndAddSpace() throws Exception {
		int minFree = Configuration.getInteger("sas.dev.min.free.dataspace", 10);
		long free = DBUtil.getResultSetAsLong(QueryProvider.get(Q + "CountFreeSpaces"));
		if (free >= minFree) {
			return;
		}
		DataObject dobj = DataAccess.constructDataObject();
		for (long i = free; i < minFree; i++) {
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.UpdateIdOfSeqState"));
			long next = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState"));
			Long[] range = SASUserScopingEngine.getLimits(next);
			Row sqg = new Row("SQGeneration");
			sqg.set("ID", next);
			sqg.set("STARTID", range[0]);
			sqg.set("ENDID", range[1]);
			sqg.set("CURRENTID", range[0]);
			sqg.set("BATCHNUMBER", 0L);
			sqg.set("BATCHSIZE", 1000L);
			dobj.addRow(sqg);
			Row row = new Row("UserDomains");
			row.set("ID", next);
			row.set("CUSTOMERID", DSParams.MAIN_CUSTOMER_ID);
			dobj.addRow(row);
		}
		DataAccess.add(dobj);
		updateTotalDataspace(DSParams.DBMASTERID, minFree - free);
		populateFreeAccountInfo(true, false);
		LOGGER.log(Level.INFO, "{0} free dataspaces added", minFree - free);
	}

	/**
	 * Rebuilds FreeAccountInfo (free spaces per customer database) from UserDomains and
	 * SASAccounts, unless it was rebuilt less than FREEACCOUNTINFO_POPULATION_WAITTIME minutes
	 * ago and force is false; append keeps the rows of databases that have no free space left.
	 */
	public static synchronized void populateFreeAccountInfo(boolean force, boolean append) throws Exception {
		long now = System.currentTimeMillis();
		if (!force && now - DSParams.LAST_FREEACCOUNTINFO_POPULATION < DSParams.FREEACCOUNTINFO_POPULATION_WAITTIME * 60000) {
			return;
		}
		if (!append) {
			DBUtil.executeUpdate(QueryProvider.get(Q + "ClearFreeAccountInfo"));
		}
		for (Object r : DBUtil.getResultAsList(QueryProvider.get(Q + "CountFreeSpacesPerCustomer"), 3)) {
			List row = (List) r;
			setFreeAccountInfo(Long.valueOf((String) row.get(0)), Long.valueOf((String) row.get(1)), Long.valueOf((String) row.get(2)));
		}
		DSParams.LAST_FREEACCOUNTINFO_POPULATION = now;
	}

	/** Adds freshly created spaces, counted per customer database, to FreeAccountInfo. */
	public static synchronized void populateFreeAccountInfo(Map<Long, Long> customerIdVsCount) throws Exception {
		for (Map.Entry<Long, Long> entry : customerIdVsCount.entrySet()) {
			if (DBUtil.executeUpdate(QueryProvider.get(Q + "AddFreeAccountInfo", entry.getKey(), entry.getValue())) == 0) {
				Long clusterId = DBUtil.getResultSetAsLong(QueryProvider.get(Q + "ClusterOfCustomer", entry.getKey()));
				setFreeAccountInfo(entry.getKey(), clusterId, entry.getValue());
			}
		}
	}

	private static void setFreeAccountInfo(Long customerId, Long clusterId, Long count) throws Exception {
		DBUtil.executeUpdate(QueryProvider.get(Q + "DeleteFreeAccountInfo", customerId));
		DBUtil.executeUpdate(QueryProvider.get(Q + "InsertFreeAccountInfo", customerId, clusterId, count));
	}

	public static void updateTotalDataspace(Long dbMasterId, long count) throws Exception {
		DBUtil.executeUpdate(QueryProvider.get(Q + "IncrementTotalDataspace", count, dbMasterId));
	}

	/** Moves used and total dataspace counts of moved spaces from the source to the destination cluster. */
	public static void updateTotalAndUsedDataspace(long usedCount, long totalCount, Long srcMasterId, Long destMasterId) throws Exception {
		DBUtil.executeUpdate(QueryProvider.get(Q + "MoveDataspaceCounts", usedCount, totalCount, srcMasterId));
		DBUtil.executeUpdate(QueryProvider.get(Q + "MoveDataspaceCounts", -usedCount, -totalCount, destMasterId));
	}
}
