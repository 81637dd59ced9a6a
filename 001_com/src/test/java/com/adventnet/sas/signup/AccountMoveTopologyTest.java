/*
 * Seeds one grid address pair, account, service, virtual node and two customer databases with ids
 * in 9100–9199, then records an import/export job with addAccImportExportDetails. The first test
 * reads the job and cluster back through named QueryProvider queries, the same ones the move code
 * uses, and checks each step of the lookup chain. The second test calls the private
 * runExportImport by reflection with a probe result that lists a running process but no start
 * marker.
 */
package com.adventnet.sas.signup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sas.TestGridHome;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.moveds.AbstractMoveDataspace;
import com.adventnet.sas.util.DBUtil;

import com.adventnet.persistence.DataObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * An account import/export as the move job reads it back: the row initiateAccImportExport adds has the step, status and
 * retries the job parses, and the dump node is found in the chain of the source dataspace's cluster.
 */
class AccountMoveTopologyTest {

	@Test
	void jobRowAndSourceClusterChain() throws Exception {
		TestGridHome.init();
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("mariadb.address", "127.0.0.1:3306") + "/"
				+ System.getProperty("db.name", "gridwebtest"), "root", ""); Statement s = c.createStatement()) {
			// Clears ids 9100–9199 from each table by its key column. UserDomains and
			// AccImportExport use ID here.
			for (String t : new String[] { "GridAddress", "GridAccount", "GridServices", "GridVirtualNode", "CustomerDatabase", "UserDomains", "AccImportExport" }) {
				s.execute("delete from " + t + " where " + (t.equals("GridAddress") ? "ADDRESSID" : t.equals("GridAccount") ? "ACCOUNTID"
						: t.equals("GridServices") ? "SERVICEID" : t.equals("GridVirtualNode") ? "VIRTUALNODEID" : t.equals("CustomerDatabase") ? "CUSTOMERID" : "ID") + " between 9100 and 9199");
			}
			s.execute("insert into GridAddress (ADDRESS, ADDRESSID) values ('127.0.13.1', 9101), ('127.0.13.2', 9102)");
			s.execute("insert into GridAccount (ACCOUNTID, ADDRESSID, USERNAME, PASSWORD) values (9103, 9101, 'sas', 'sas')");
			s.execute("insert into GridServices (LOADSTATUS, SERVICEID, ACCOUNTID, METADATAID) values (1, 9104, 9103, 1)");
			// Virtual node 9105 has master 9101 and slave 9102. Its CLUSTERID is account 9103.
			s.execute("insert into GridVirtualNode (VIRTUALNODEID, MASTERID, SLAVEID, CLUSTERID) values (9105, 9101, 9102, 9103)");
			// Source "src" and destination "dst" both sit on DBMASTERID 9104, the seeded service.
			s.execute("insert into CustomerDatabase (CUSTOMERID, DBMASTERID, SCHEMANAME) values (9110, 9104, 'src'), (9111, 9104, 'dst')");
			s.execute("insert into UserDomains (CUSTOMERID, ID) values (9110, 9120)");
		}
		// Passes domain 9120, source 9110, destination 9111, job 9130, id 13 and the master
		// address. Id 13 is also used for the dataspace movement check below.
		AbstractMoveDataspace.addAccImportExportDetails(9120L, "9110", "9111", "acct", 9130L, 13L, "127.0.13.1", new JSONObject());

		// Reads 11 columns of job 9130. The 6th, 8th and 10th columns are expected to be "1", "1"
		// and "3".
		List<String> job = (List<String>) DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getAccImportExportDetails", "JOBID = 9130"), 11).get(0);
		assertEquals(List.of("1", "1", "3"), List.of(job.get(5), job.get(7), job.get(9)));
		assertTrue(DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.initiateImportExport.getDataspaceMovement", 13L, "acct")));

		List<String> export = (List<String>) DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.DestSchemaOfSpecificIdForMoveDataspace", 9120L), 2).get(0);
		// The export lookup for domain 9120 returns the source schema and customer, "src" and
		// "9110".
		assertEquals(List.of("src", "9110"), export);
		String cluster = QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.ClusterDetailsOfMoveDataspace", export.get(1));
		// The cluster query for customer 9110 gives the master address in its first column and, in
		// its second, the key passed to the chain query.
		assertEquals("127.0.13.1", DBUtil.getResult(cluster, 1));
		List<String> chain = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.moveds.AccountImportExport.getClusterChain", DBUtil.getResult(cluster, 2)), 1);
		// The chain lists the master address twice and then the slave address.
		assertEquals(List.of("127.0.13.1", "127.0.13.1", "127.0.13.2"), chain);
	}

	@Test
	void aDumpListedAsRunningBeforeItsStartMarkerIsNotTakenAsDone() throws Exception {
		TestGridHome.init();
		// runExportImport is private with nine parameters, so it is reached by reflection and its
		// failure comes wrapped in InvocationTargetException.
		Method run = AccountImportExport.class.getDeclaredMethod("runExportImport", Long.class, Long.class, String.class, String.class, String.class, String.class,
				AbstractMoveDataspace.class, List.class, DataObject.class);
		run.setAccessible(true);
		// The dump node's probe just after the launch: the export process is listed (44), no marker file is written yet.
		InvocationTargetException e = assertThrows(InvocationTargetException.class,
				() -> run.invoke(null, 9120L, 9130L, "44\n0", "9110", "127.0.13.1", "true", null, new ArrayList<>(), null));
		// The cause's message is also the assertion message, so a mismatch shows what was actually
		// thrown.
		assertTrue(e.getCause().getMessage().contains("dump restore process running"), e.getCause().getMessage());
	}
}
