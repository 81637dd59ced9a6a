/*
 * Checks three steps of finishing a move against the grid database at mariadb.address and db.name.
 * updateClusterAndUsageStats shifts the moved spaces' count from the source cluster to the
 * destination. refreshSpaceDetails rereads a remapped space's cached schema and leaves a
 * Propagation row. Every table that iterateModuleNAddtables dumps must be defined by a module of a
 * dataspace schema. The rows use fixed ids, which are deleted first so reruns start clean.
 */
package com.adventnet.sas.moveds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sas.TestGridHome;
import com.adventnet.sas.ds.SpaceDetailCache;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.DBUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A move's finish: the source cluster gives up the moved dataspaces and the destination counts them, in its latest usage
 * sample too; the space's cached details follow the remap to the destination schema, whose tables are those a move dumps.
 */
class MoveFinishTest {

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("mariadb.address", "127.0.0.1:3306") + "/"
				+ System.getProperty("db.name", "gridwebtest"), "root", "");
	}

	private static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
			}
		}
		return rows;
	}

	@Test
	void movesTheDataspaceCountsToTheDestination() throws Exception {
		TestGridHome.init();
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// Old rows for both clusters are removed, so the counts start from the values inserted
			// below.
			s.execute("delete from ClusterStats where DBCLUSTERID in (9201, 9202)");
			s.execute("delete from UsageStats where DBCLUSTERID = 9202");
			s.execute("insert into ClusterStats (DBCLUSTERID, TOTALDATASPACE, USEDDATASPACE) values (9201, 5, 4), (9202, 1, 1)");
			s.execute("insert into UsageStats (DBCLUSTERID, ADDEDTIME, USEDDATASPACE) values (9202, 1000, 1), (9202, 2000, 1)");
		}
		MysqlMoveDataspace move = new MysqlMoveDataspace();
		move.srcMasterID = 9201L;
		move.destMasterID = 9202L;
		move.userDomainIds.addAll(List.of(9211L, 9212L));
		// Two spaces move: cluster 9201 goes from 5 total and 4 used to 3 and 2, and cluster 9202
		// goes from 1 and 1 to 3 and 3.
		move.updateClusterAndUsageStats();
		assertEquals(List.of("9201 3 2", "9202 3 3"), rows("select DBCLUSTERID, TOTALDATASPACE, USEDDATASPACE from ClusterStats where DBCLUSTERID in (9201, 9202) order by 1"));
		// Only the latest sample, at ADDEDTIME 2000, goes from 1 to 3; the sample at 1000 keeps 1.
		assertEquals(List.of("9202 1000 1", "9202 2000 3"), rows("select DBCLUSTERID, ADDEDTIME, USEDDATASPACE from UsageStats where DBCLUSTERID = 9202 order by 2"));
	}

	/** A cluster (service 9243 on 127.0.92.41) with the space 9248 in schema mvsrc, and the schema mvdest. */
	private static void cluster() throws Exception {
		TestGridHome.init();
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// Each entry is table.column, and the replace turns it into a where clause:
			// GridAddress.ADDRESSID becomes delete from GridAddress where ADDRESSID between 9240
			// and 9259.
			for (String t : new String[] { "GridAddress.ADDRESSID", "GridAccount.ACCOUNTID", "GridServices.SERVICEID", "GridVirtualNode.VIRTUALNODEID",
					"GridResources.RESOURCEID", "DatabaseDrivers.DBDRIVERID", "DBCluster.DBCLUSTERID", "DBClusterConfiguration.CLUSTERID",
					"CustomerDatabase.CUSTOMERID", "UserDomains.ID", "Propagation.REQUESTED_WORK" }) {
				s.execute("delete from " + t.replace(".", " where ") + " between 9240 and 9259");
			}
			s.execute("insert into GridAddress (ADDRESSID, ADDRESS) values (9241, '127.0.92.41')");
			s.execute("insert into GridAccount (ACCOUNTID, ADDRESSID) values (9242, 9241)");
			s.execute("insert into GridServices (SERVICEID, ACCOUNTID) values (9243, 9242)");
			s.execute("insert into GridVirtualNode (VIRTUALNODEID, CLUSTERID) values (9244, 9242)");
			s.execute("insert into GridResources (RESOURCEID) values (9243)");
			s.execute("insert into DatabaseDrivers (DBDRIVERID) values (9245)");
			s.execute("insert into DBCluster (DBCLUSTERID, DBDRIVERID) values (9243, 9245)");
			s.execute("insert into DBClusterConfiguration (CLUSTERID, PROPNAME) values (9243, 'p')");
			// Customer 9246 uses schema mvsrc and 9247 uses mvdest, both on cluster 9243; space
			// 9248 starts under 9246.
			s.execute("insert into CustomerDatabase (CUSTOMERID, DBMASTERID, SCHEMANAME, STATUS) values (9246, 9243, 'mvsrc', 1), (9247, 9243, 'mvdest', 1)");
			s.execute("insert into UserDomains (CUSTOMERID, ID, ACCOUNTSTATUS) values (9246, 9248, 1)");
		}
	}

	@Test
	void finishReadsTheRemappedSpacesSchemaAgain() throws Exception {
		cluster();
		// The first read fills the cache with schema mvsrc.
		assertEquals("mvsrc", SpaceDetailCache.getForSpaceID(9248L, true).getSchemaName());
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// Only the table changes here; the cached details are reread by refreshSpaceDetails
			// below.
			s.execute("update UserDomains set CUSTOMERID = 9247 where ID = 9248");
		}
		MysqlMoveDataspace move = new MysqlMoveDataspace();
		move.userDomainIds.add(9248L);
		move.refreshSpaceDetails();
		assertEquals("mvdest", SpaceDetailCache.getForSpaceID(9248L, true).getSchemaName());
		// refreshSpaceDetails also leaves a Propagation row for the space, with REQUESTED_TYPE 1.
		assertEquals("1", DBUtil.getResult("select REQUESTED_TYPE from Propagation where REQUESTED_WORK = 9248", 1));
	}

	/** A dataspace schema (the modules of SASUtil.getTableDependencyInfo, a table's first definition winning) has every table a move dumps. */
	@Test
	void dataspaceSchemaHasEveryTableTheMoveDumps() throws Exception {
		cluster();
		// These modules' dictionaries are loaded so that getDataDictionary finds them below; init
		// returns the home whose conf folder holds each module.
		for (String module : new String[] { "MetaPersistence", "Scheduler", "Cache", "SQGen" }) {
			PersistenceInitializer.loadDD(module, TestGridHome.init().resolve("conf/" + module).toString());
		}
		Map<String, String> schemaTables = new HashMap<>();
		for (String module : SASUtil.getTableDependencyInfo()) {
			for (Object td : MetaDataUtil.getDataDictionary(module).getTableDefinitions()) {
				// Template tables are skipped; putIfAbsent keeps the first module that defines a
				// name, in getTableDependencyInfo's order.
				if (!((TableDefinition) td).isTemplate()) {
					schemaTables.putIfAbsent(((TableDefinition) td).getTableName(), module);
				}
			}
		}
		List<String> dumped = new ArrayList<>();
		// Fills dumped with the table names for space 9248; the other two lists are passed empty
		// and not checked.
		MoveDataspaceUtil.iterateModuleNAddtables(9248L, dumped, new ArrayList<>(), new ArrayList<>());
		assertTrue(dumped.contains("TableDetails"));
		// The message lists any dumped table that no dataspace module defines.
		assertTrue(schemaTables.keySet().containsAll(dumped), "not in a dataspace schema: " + dumped.stream().filter(t -> !schemaTables.containsKey(t)).toList());
		// SQGeneration's first definition must be in SQGen.
		assertEquals("SQGen", schemaTables.get("SQGeneration"));
	}
}
