package com.adventnet.sas.upgrade.isu;

import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.util.DBUtil;
import com.zoho.conf.Configuration;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * In-service upgrades (ISU) of the customer databases. An upgrade (ServiceUpgrade row) is of type
 * 1 (metadata: the DDL file DDFILE under app.home/isu/DIRNAME, run with SASMigrationSqlExecutor),
 * 2 (data: the UpgradeHandler class CLASSNAME run for each org of a schema through
 * ISUSchemaHandler) or 0 (both). Each upgrade gets the next metadata version (ServiceUpgrade
 * MDVERSION) and, when it has a data part, the next data version (DataUpgrade DATAVERSION); a
 * schema's CustomerDatabase MDVERSION and its spaces' UserDomains DATAVERSION record how far it
 * has got, so a schema is upgraded (or reverted) once. Only one upgrade is open at a time.
 */
public class ServiceUpgrade {

	private static final Logger LOGGER = Logger.getLogger(ServiceUpgrade.class.getName());
	private static final String Q = "com.adventnet.sas.upgrade.isu.ServiceUpgrade.";

	public static final String NEWLINE = "\n";

	/** 1 is an upgrade added and not started: the upgrade servlets delete only such an upgrade. */
	public static final int RUNNING = 0;
	public static final int ADDED = 1;
	public static final int COMPLETED = 2;
	public static final int FAILED = 3;
	public static final int REVERTED = 4;
	private static final String[] STATUS_NAMES = {"RUNNING", "ADDED", "COMPLETED", "FAILED", "REVERTED"};

	/** Any version: the version updates below then apply whatever the current one is. */
	private static final long ANY_VERSION = -2L;

	public static volatile boolean isUpgradeRunning = false;

	public static boolean isUpgradeRunning() {
		return isUpgradeRunning;
	}

	/** Adds an upgrade; its versions follow the highest ones recorded. Returns its id. */
	public static Long addServiceUpgrade(String className, String desc, int upgradeType, String ddFileName, String dirName, boolean lockAccount,
			String order, boolean cRefer, String cReferValue, int noOfThreads, Long rootSupgid) throws Exception {
		if (getUnCompletedUpgrade() != null) {
			throw new Exception("Upgrade " + getUnCompletedUpgrade() + " is not completed yet");
		}
		Long supgid = DBUtil.getResultSetAsLong(QueryProvider.get(Q + "NextSupgid"));
		Long mdVersion = DBUtil.getResultSetAsLong(QueryProvider.get(Q + "MaxMDVersion")) + (upgradeType == 2 ? 0 : 1);
		DBUtil.executeUpdate(QueryProvider.get(Q + "Insert", supgid, className, desc, upgradeType, ddFileName, dirName, lockAccount, order, cRefer,
				cReferValue, noOfThreads, ADDED, mdVersion));
		if (upgradeType != 1) {
			Long dataVersion = DBUtil.getResultSetAsLong(QueryProvider.get(Q + "MaxDataVersion")) + 1;
			DBUtil.executeUpdate(QueryProvider.get(Q + "InsertDataUpgrade", supgid, dataVersion, rootSupgid == null ? supgid : rootSupgid));
		}
		LOGGER.info("Service upgrade " + supgid + " added: " + desc);
		return supgid;
	}

	/** The open upgrade (added, running or failed), or null. */
	public static Long getUnCompletedUpgrade() throws Exception {
		return DBUtil.getResultSetAsLong(QueryProvider.get(Q + "UnCompletedUpgrade", COMPLETED, REVERTED));
	}

	public static void updateStatus(Long supgid, int status) throws Exception {
		DBUtil.executeUpdate(QueryProvider.get(Q + "UpdateStatus", status, supgid));
	}

	public static String getRunningStatus(Long supgid) throws Exception {
		String status = DBUtil.getResult(QueryProvider.get(Q + "GetStatus", supgid), 1);
		return status == null ? "NOT_FOUND" : STATUS_NAMES[Integer.parseInt(status)];
	}

	/** Runs the open upgrade on every schema, in the background. */
	public static void upgradeService() throws Exception {
		runOnAllSchemas(false);
	}

	/** Reverts the open upgrade on every schema, in the background. */
	public static void revertAll() throws Exception {
		runOnAllSchemas(true);
	}

	private static synchronized void runOnAllSchemas(final boolean isRevert) throws Exception {
		final Long supgid = getUnCompletedUpgrade();
		if (supgid == null) {
			throw new Exception("No upgrade to " + (isRevert ? "revert" : "run"));
		}
		if (isUpgradeRunning) {
			throw new Exception("Upgrade " + supgid + " is already running");
		}
		isUpgradeRunning = true;
		updateStatus(supgid, RUNNING);
		Thread thread = new Thread(() -> {
			try {
				for (Object row : DBUtil.getResultAsList(QueryProvider.get(Q + "CustomerDatabases"), 2)) {
					doUpgrade(Long.valueOf((String) ((List) row).get(0)), isRevert, 0, false);
				}
				updateStatus(supgid, isRevert ? REVERTED : COMPLETED);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Service upgrade " + supgid + " failed", e);
				try {
					updateStatus(supgid, FAILED);
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "cannot mark upgrade " + supgid + " failed", ex);
				}
				sendFailureHandlingMail("all schemas", isRevert ? "revert" : "upgrade", false, "Meta and Data");
			} finally {
				isUpgradeRunning = false;
			}
		}, "ServiceUpgrade-" + supgid);
		thread.start();
	}

	/**
	 * Upgrades (or reverts) the open upgrade on the schema of customer database customerId: its
	 * metadata part for type 0 and 1, its data part for type 0 and 2. A part already done (or,
	 * reverting, not done) is skipped unless force is set.
	 */
	public static void doUpgrade(Long customerId, boolean isRevert, int type, boolean force) throws Exception {
		Long supgid = getUnCompletedUpgrade();
		if (supgid == null) {
			throw new Exception("No upgrade to run");
		}
		List upgrade = (List) DBUtil.getResultAsList(QueryProvider.get(Q + "GetUpgrade", supgid), 5).get(0);
		int upgradeType = Integer.parseInt((String) upgrade.get(0));
		String className = (String) upgrade.get(1);
		File ddFile = new File(Configuration.getString("app.home"), "isu" + File.separator + upgrade.get(3) + File.separator + upgrade.get(2));
		long mdVersion = Long.parseLong((String) upgrade.get(4));
		// the versions are the grid's (main database); the DDLs and the data part run in the customer's schema
		if (type != 2 && upgradeType != 2) {
			Long current = DBUtil.getResultSetAsLong(QueryProvider.get(Q + "SchemaMDVersion", customerId));
			boolean done = current != null && current >= mdVersion;
			if (force || done == isRevert) {
				Long dbMasterId = inSchema(customerId, () -> {
					if (isRevert) {
						SASMigrationSqlExecutor.revertDDLs(ddFile.getPath());
					} else {
						SASMigrationSqlExecutor.installDDLs(ddFile.getPath());
					}
					return null;
				});
				updateCustomerDatabaseVersion(customerId, mdVersion, isRevert, ANY_VERSION, dbMasterId);
			}
		}
		if (type != 1 && upgradeType != 1) {
			long dataVersion = DBUtil.getResultSetAsLong(QueryProvider.get(Q + "DataVersion", supgid));
			Long lowest = DBUtil.getResultSetAsLong(QueryProvider.get(Q + "SchemaDataVersion", customerId));
			boolean done = lowest != null && lowest >= dataVersion;
			if (force || done == isRevert) {
				Long dbMasterId = inSchema(customerId, () -> {
					ISUSchemaHandler.upgradeAll(className, isRevert);
					return null;
				});
				for (Object id : DBUtil.getResultsAsLong(QueryProvider.get(Q + "fetchUserDomainIDForSchema", customerId), 1)) {
					updateUserDomainVersion((Long) id, dataVersion, isRevert, ANY_VERSION, dbMasterId);
				}
			}
		}
	}

	/** Runs work in the schema of customer database customerId; gives that schema's cluster id. */
	private static Long inSchema(Long customerId, Callable<Object> work) throws Exception {
		Object old = SASThreadLocal.setThreadLocal(customerId);
		try {
			work.call();
			return SASThreadLocal.getDBMasterId();
		} finally {
			SASThreadLocal.setThreadLocal(old);
		}
	}

	/** Sets a space's data version to version, or to the one before it on a revert; expected is the version it must have now, or -2 for any. */
	public static void updateUserDomainVersion(Long id, Long version, boolean isRevert, Long expected, Long dbMasterId) throws Exception {
		if (expected == ANY_VERSION || expected.equals(DBUtil.getResultSetAsLong(QueryProvider.get(Q + "UserDomainVersion", id)))) {
			DBUtil.executeUpdate(QueryProvider.get(Q + "UpdateUserDomainVersion", isRevert ? version - 1 : version, id));
			LOGGER.fine("space " + id + " on cluster " + dbMasterId + " at data version " + (isRevert ? version - 1 : version));
		}
	}

	/** Sets a schema's metadata version to version, or to the one before it on a revert; expected is the version it must have now, or -2 for any. */
	public static void updateCustomerDatabaseVersion(Long id, Long version, boolean isRevert, Long expected, Long dbMasterId) throws Exception {
		if (expected == ANY_VERSION || expected.equals(DBUtil.getResultSetAsLong(QueryProvider.get(Q + "SchemaMDVersion", id)))) {
			DBUtil.executeUpdate(QueryProvider.get(Q + "UpdateCustomerDatabaseVersion", isRevert ? version - 1 : version, id));
			LOGGER.fine("schema " + id + " on cluster " + dbMasterId + " at metadata version " + (isRevert ? version - 1 : version));
		}
	}

	/** Whether any schema has reached the metadata version of upgrade supgid. */
	public static boolean isIndividualMDUStarted(Long supgid) throws Exception {
		return DBUtil.hasResult(QueryProvider.get(Q + "MDUStarted", supgid));
	}

	/** Whether any space has reached the data version of upgrade supgid. */
	public static boolean isIndividualDUStarted(Long supgid) throws Exception {
		return DBUtil.hasResult(QueryProvider.get(Q + "DUStarted", supgid));
	}

	/** Moves app.home/isu aside to isu_<suffix>, keeping the files of an earlier upgrade. */
	public static void renameISUDir(long suffix) throws Exception {
		File isu = new File(Configuration.getString("app.home"), "isu");
		if (isu.exists() && !isu.renameTo(new File(isu.getParentFile(), "isu_" + suffix))) {
			throw new Exception("Cannot rename " + isu);
		}
	}

	/** Mails the outcome of a manual reset of a schema's metadata or data upgrade; never throws. */
	public static void sendFailureHandlingMail(String schemaName, String versionType, boolean success, String upgradeKind) {
		try {
			String to = Configuration.getString("zoho-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-mail-id"));
			String from = Configuration.getString("zoho-from-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id"));
			String subject = upgradeKind + " upgrade " + versionType + (success ? " done" : " failed") + " for schema " + schemaName;
			AuditMonitorTask.sendMail("Dear Team,<BR><BR>" + subject + ".<BR><BR>Regards<BR>SAS-Team<BR>", subject, to, from);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while sending upgrade mail", e);
		}
	}
}
