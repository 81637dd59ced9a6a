package com.adventnet.sas.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sas.TestGridHome;

import java.net.URL;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * An older grid through the whole upgrade chain: a grid database from before milestone 18 (no
 * migrations-completed, no Redis tables, none of the later columns) started warm runs
 * MigrationUtil.migrate and every numbered step, and ends with the schema of a cold start. The grid
 * runs in its own process (-Dupgrade.db.name, default gridupgradetest, on -Dmariadb.address).
 */
public class UpgradeChainTest {

	/** What the upgrade steps add to a grid of milestone 17, taken back out of a cold-started grid. */
	private static final String[] OLDER_GRID = {
		"DROP TABLE DataspaceCreation", "DROP TABLE MoveDsCrossGrid", "DROP TABLE InterDCGACAuthKey", "DROP TABLE ClusterLoadStats",
		"DROP TABLE CategoryLevelComponentConfiguration", "DROP TABLE GridCertificateAuthority", "DROP TABLE GridApiAuthKey",
		"DROP TABLE AppLevelComponentConfiguration", "DROP TABLE ClusterLevelComponentConfiguration", "DROP TABLE RedisConnectionTracing",
		"DROP TABLE ClusterLabelToGridServices", "DROP TABLE ZacTaskInfo", "DROP TABLE QuorumVsAppServerMapping", "DROP TABLE DeletedDataspace",
		"DROP TABLE ClusterMigration", "DROP TABLE ClusterMigrationHistory", "DROP TABLE ZacNotification", "DROP TABLE CpuIoStats",
		"DROP TABLE DBProxy", "DROP TABLE AppServerHeartbeat", "DROP TABLE DBConnectionTracing", "DROP TABLE AppServerDetailsBackup",
		"DROP TABLE ClusterTypeConfig", "DROP TABLE DRClusterProvision", "DROP TABLE RedisCluster", "DROP TABLE RedisClusterCategory",
		"ALTER TABLE QueueDetails DROP COLUMN REFRESH_INTERVAL, DROP COLUMN SERVICE_ID",
		"ALTER TABLE DBCluster MODIFY PASSWD VARCHAR(255), DROP COLUMN SOCKETTIMEOUT",
		"ALTER TABLE GridAccount MODIFY PASSWORD VARCHAR(255)", "ALTER TABLE DatabaseDrivers MODIFY URL VARCHAR(1000)",
		"UPDATE DBCluster SET MAXCONNECTIONS = (SELECT PROPVAL FROM DBClusterConfiguration WHERE CLUSTERID = DBCluster.DBCLUSTERID AND PROPNAME = 'MAXCONNECTIONS')",
		"DROP TABLE DBClusterConfiguration",
		"ALTER TABLE ClusterStats DROP COLUMN DBDATASIZE, DROP COLUMN CAPEDDSFROMDSPERSCHEMA, DROP COLUMN CAPMAXDSPERSCHEMA, DROP COLUMN CAPMAXDATASPACE,"
			+ " DROP COLUMN CAPMAXDATABASE, DROP COLUMN SCOPE_RESERVED, DROP COLUMN MDUCompleted, DROP COLUMN DUCompleted",
		"ALTER TABLE GridAddress MODIFY ADDRESS VARCHAR(15), DROP COLUMN TAG",
		"ALTER TABLE AccImportExport DROP COLUMN STEP, DROP COLUMN REF_ZAC_ID, DROP COLUMN JOBID, DROP COLUMN RETRY, DROP COLUMN DUMPIP, DROP COLUMN MESSAGE",
		"ALTER TABLE OffLineAccountDetails DROP COLUMN CLUSTERID, DROP COLUMN GRIDNUMBER",
		"ALTER TABLE LatestVersion DROP PRIMARY KEY, DROP COLUMN DBCLUSTERID", "UPDATE LatestVersion SET VERSIONID = 1",
		"ALTER TABLE LatestVersion MODIFY VERSIONID BIGINT NOT NULL, ADD PRIMARY KEY (VERSIONID)",
		"ALTER TABLE DataUpgrade DROP COLUMN DBCLUSTERIDS", "ALTER TABLE BulkExport DROP COLUMN TYPE, DROP COLUMN USERID",
		"ALTER TABLE ApplicationServer DROP COLUMN PINGTIME", "ALTER TABLE AppServerVersion DROP COLUMN USER, DROP COLUMN SCHEDULE, DROP COLUMN USERSCHEDULE",
		"ALTER TABLE CustomerDatabase DROP COLUMN GRIDNUMBER", "ALTER TABLE Propagation DROP COLUMN REQUESTED_WORK_1",
		"ALTER TABLE GridUserActions DROP COLUMN BUILD",
		"DELETE FROM GridConfiguration WHERE PROPNAME IN ('redis-instance', 'redis-max-mem-updated', 'auto_dataspace_creation', 'appserver-backup-table-updated', 'migrations-completed')",
		"DELETE FROM Schedule_1 WHERE SCHEDULE_NAME = 'RedisClusterMonitoringSchedule'" };

	@Test
	public void olderGridRunsEveryStepToTheColdStartSchema() throws Exception {
		String address = System.getProperty("mariadb.address", "127.0.0.1:3306");
		String db = System.getProperty("upgrade.db.name", "gridupgradetest");
		Path home = TestGridHome.freshHome(db, address);
		assertEquals("sastrue", start(home, address));
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + address + "/" + db, "root", ""); Statement st = c.createStatement()) {
			Set<String> cold = schema(st, db);
			List<String> calendars = new ArrayList<>();
			try (ResultSet rs = st.executeQuery("SELECT TABLENAME_SUCCESSOR FROM QueueDetails")) {
				while (rs.next()) {
					calendars.add("ALTER TABLE Calendar_" + rs.getLong(1) + " DROP COLUMN RUN_ONCE");
				}
			}
			for (String sql : OLDER_GRID) {
				st.execute(sql);
			}
			for (String sql : calendars) {
				st.execute(sql);
			}
			assertEquals("sastrue", start(home, address));
			try (ResultSet rs = st.executeQuery("SELECT PROPVAL FROM GridConfiguration WHERE PROPNAME = 'migrations-completed'")) {
				rs.next();
				assertEquals("66", rs.getString(1));
			}
			Set<String> upgraded = schema(st, db);
			// the one key a cold start has not: the grid's SQL generator leaves out unique keys of modules not named in
			// ukmodules when it creates tables, and step 56 adds this one on a warm start only (MigrationUtil.addQueueDetailsUK)
			upgraded.removeIf(s -> s.contains("QueueDetails_UK1"));
			assertEquals(cold, upgraded);
		}
	}

	/** Columns, indexes and constraints of a database. */
	private static Set<String> schema(Statement st, String db) throws Exception {
		Set<String> s = new TreeSet<>();
		for (String sql : new String[] {
				"SELECT TABLE_NAME, COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE, COLUMN_DEFAULT, EXTRA FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = '" + db + "'",
				"SELECT TABLE_NAME, INDEX_NAME, NON_UNIQUE, group_concat(COLUMN_NAME ORDER BY SEQ_IN_INDEX), 0, 0 FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = '" + db
						+ "' GROUP BY TABLE_NAME, INDEX_NAME, NON_UNIQUE",
				"SELECT TABLE_NAME, CONSTRAINT_NAME, REFERENCED_TABLE_NAME, UPDATE_RULE, DELETE_RULE, 0 FROM information_schema.REFERENTIAL_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = '" + db + "'" }) {
			try (ResultSet rs = st.executeQuery(sql)) {
				while (rs.next()) {
					s.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5) + " " + rs.getString(6));
				}
			}
		}
		return s;
	}

	/** Starts the grid from its home in a process of its own until the health endpoint says it is up; stops it and gives the last answer. */
	private static String start(Path home, String address) throws Exception {
		int port = TestGridHome.freePort();
		Process grid = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "-Dsas.http.port=" + port,
				"-Dsas.dbserver.cluster=" + address.split(":")[0], "com.adventnet.mfw.Starter", home.toString())
				.redirectErrorStream(true).redirectOutput(home.resolve("grid.log").toFile()).start();
		try {
			return TestGridHome.awaitHealth(port, grid::isAlive);
		} finally {
			grid.destroy();
			grid.waitFor();
		}
	}
}
