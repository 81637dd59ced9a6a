/*
 * Starts the test grid, adds the grid's start data from data.xml and serves the grid's servlets on
 * Jetty. Before each test, the upgrade tables are emptied and the AccountCreation-Status row is
 * reset to an empty value, so every test starts with no upgrade and the lock free. The tests POST
 * to DataUpgrade, DBUpgrade and StatisticsProvider with all arguments in the query string. They
 * read the answer from response headers, the body or the redirect Location, then check the rows
 * left in the database.
 */
package com.zoho.sas.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sas.TestGridHome;
import com.adventnet.sas.upgrade.isu.ISUSchemaHandler;
import com.adventnet.sas.upgrade.isu.UpgradeHandler;
import com.adventnet.sas.util.DBUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * G20 admin servlets as the grid's web.xml maps them: a data upgrade (DataUpgrade) and a DB upgrade
 * (DBUpgrade) are recorded and reported, a data upgrade run on a schema and reverted there tells its handler
 * which it is, and the statistics types dbconn and griddetails answer with the grid's clusters and figures.
 */
class AdminServletsTest {

	static Server jetty;

	@BeforeAll
	static void start() throws Exception {
		TestGridHome.init();
		// the grid's start data, as a first start adds it
		DataAccess.add(Xml2DoConverter.transform(new File("001_com/home/conf/SAS/data.xml").toURI().toURL()));
		// serveGrid returns the running Jetty server, whose port post() reads on each call.
		jetty = TestGridHome.serveGrid();
	}

	@AfterAll
	static void stop() throws Exception {
		jetty.stop();
		// Undoes what init() set up, after Jetty has stopped.
		TestGridHome.restore();
	}

	@BeforeEach
	void noUpgrade() throws Exception {
		// The lock row is deleted and inserted again with an empty value rather than updated, so
		// it exists even if an earlier test removed it. The lock tests below expect this empty
		// value after a failed add.
		sql("delete from ServiceUpgrade", "delete from DataUpgrade", "delete from GridConfiguration where PROPNAME = 'AccountCreation-Status'",
				"insert into GridConfiguration (PROPNAME, PROPVAL) values ('AccountCreation-Status', '')");
	}

	/**
	 * Runs the statements in order. The first failing statement throws and the rest are skipped.
	 */
	static void sql(String... statements) throws Exception {
		for (String s : statements) {
			DBUtil.executeUpdate(s);
		}
	}

	/**
	 * getResponseCode sends the request, so headers can be read at once. Redirects are not
	 * followed, so the Location that DBUpgrade answers with stays readable.
	 */
	static HttpURLConnection post(String servlet, String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + jetty.getURI().getPort() + "/login/" + servlet + "?" + query).openConnection();
		c.setRequestMethod("POST");
		c.setInstanceFollowRedirects(false);
		c.getResponseCode();
		return c;
	}

	static String body(HttpURLConnection c) throws Exception {
		return new String(c.getInputStream().readAllBytes()).trim();
	}

	@Test
	void dataUpgradeIsRecordedReportedAndDeletedBeforeItRuns() throws Exception {
		HttpURLConnection added = post("DataUpgrade", "operation=addupgrade&uType=2&description=d1&className=" + ISUSchemaHandler.class.getName());
		assertEquals("DB Upgrade added successfully", added.getHeaderField("responseMsg"));
		String id = added.getHeaderField("upgId");
		assertEquals(List.of("2", "127.0.0.1", System.getProperty("user.name")),
				DBUtil.getResultAsList("select UPGRADETYPE, UPGRADEORDER, CREFERVALUE from ServiceUpgrade where SUPGID = " + id, 3).get(0));
		assertEquals("ADDED", post("DataUpgrade", "operation=getRunningUpgradeStatus&upgId=" + id).getHeaderField("status"));
		assertEquals("false", post("DataUpgrade", "operation=checkupgraderunning").getHeaderField("upgradeRunning"));
		// the server and user that added it may delete it while it has not started; its data version goes too
		assertEquals("success", post("DataUpgrade", "operation=deleteupgrade&upgId=" + id).getHeaderField("result"));
		assertEquals("NOT_FOUND", post("DataUpgrade", "operation=getRunningUpgradeStatus&upgId=" + id).getHeaderField("status"));
		// Deleting the upgrade also removed its DataUpgrade version row.
		assertEquals("0", DBUtil.getResult("select count(*) from DataUpgrade", 1));
	}

	/** A data upgrade that records whether each space's call is an upgrade or a revert. */
	public static class RecordingHandler implements UpgradeHandler {
		/**
		 * Static, so it keeps the calls of every upgrade run in this JVM. A thread-safe list is
		 * used because the handler may be called from other threads.
		 */
		static final List<Boolean> reverts = new CopyOnWriteArrayList<>();

		@Override
		public void handleCustomerDataUpdates(Long upgradeId, boolean isRevert) {
			reverts.add(isRevert);
		}
	}

	@Test
	void dataUpgradeRunOnASchemaAndRevertedTellsItsHandlerSo() throws Exception {
		// a schema on a cluster, with two spaces
		sql("insert into GridAddress (ADDRESSID, ADDRESS) values (7401, '127.0.0.1')", "insert into GridAccount (ACCOUNTID, ADDRESSID) values (7402, 7401)",
				"insert into GridServices (SERVICEID, ACCOUNTID) values (7403, 7402)", "insert into GridVirtualNode (VIRTUALNODEID, CLUSTERID) values (7407, 7402)",
				"insert into GridResources (RESOURCEID) values (7403)", "insert into DatabaseDrivers (DBDRIVERID, DRIVER, URL) values (7408, 'org.mariadb.jdbc.Driver', 'jdbc:mariadb://127.0.0.1/isu1')",
				"insert into DBCluster (DBCLUSTERID, DBDRIVERID, DEDICATED) values (7403, 7408, false)", "insert into DBClusterConfiguration (CLUSTERID, PROPNAME, PROPVAL) values (7403, 'MAXCONNECTIONS', '5')",
				"insert into CustomerDatabase (CUSTOMERID, DBMASTERID, SCHEMANAME) values (7404, 7403, 'isu1')", "insert into UserDomains (ID, CUSTOMERID) values (7405, 7404), (7406, 7404)");
		post("DataUpgrade", "operation=addupgrade&uType=2&description=d3&className=" + RecordingHandler.class.getName());
		// Without uType the start is an upgrade. Both spaces then reach DATAVERSION 1, which min()
		// shows.
		assertEquals("success", post("DataUpgrade", "operation=startupgrade&schemaId=7404").getHeaderField("result"));
		assertEquals("1", DBUtil.getResult("select min(DATAVERSION) from UserDomains where CUSTOMERID = 7404", 1));
		// uType 2 reverts it on the schema
		assertEquals("success", post("DataUpgrade", "operation=startupgrade&schemaId=7404&uType=2").getHeaderField("result"));
		// max() of 0 shows that both spaces were taken back to version 0.
		assertEquals("0", DBUtil.getResult("select max(DATAVERSION) from UserDomains where CUSTOMERID = 7404", 1));
		// Two spaces upgraded (false, false), then the same two reverted (true, true).
		assertEquals(List.of(false, false, true, true), RecordingHandler.reverts);
	}

	@Test
	void dbUpgradeIsRecordedAndReported() throws Exception {
		// With no upgrade added, the status body is 0.
		assertEquals("0", body(post("DBUpgrade", "method=getUpgradeStatus")));
		HttpURLConnection added = post("DBUpgrade", "method=addDBUpgrade&utype=1&desc=m1&dfName=ddl.sql&dVal=m1&upgradeClassName=" + ISUSchemaHandler.class.getName());
		// A successful add redirects to the DB upgrade view, carrying the result text in the
		// query.
		assertEquals("/grid/dbupgrade?toview=org_4&result=DB+Upgrade+added+successfully", new URL(added.getHeaderField("Location")).getFile());
		// The row keeps utype as UPGRADETYPE, dfName as DDFILE, dVal as DIRNAME and STATUS 1.
		assertEquals(List.of("1", "ddl.sql", "m1", "1"), DBUtil.getResultAsList("select UPGRADETYPE, DDFILE, DIRNAME, STATUS from ServiceUpgrade", 4).get(0));
		assertEquals("1", body(post("DBUpgrade", "method=getUpgradeStatus")));
		assertEquals("false", body(post("DBUpgrade", "method=isUpgradeRunning")));
	}

	@Test
	void anUpgradeThatIsNotAddedFreesTheLock() throws Exception {
		// no upgrade type: each add takes the AccountCreation-Status lock, then fails
		assertEquals("error", post("DataUpgrade", "operation=addupgrade&description=d2&className=" + ISUSchemaHandler.class.getName()).getHeaderField("result"));
		// The failed data upgrade add leaves the lock value empty again.
		assertEquals("", DBUtil.getResult("select PROPVAL from GridConfiguration where PROPNAME = 'AccountCreation-Status'", 1));
		// The DB upgrade add also leaves out utype.
		post("DBUpgrade", "method=addDBUpgrade&desc=m2&dfName=ddl.sql&dVal=m2&upgradeClassName=" + ISUSchemaHandler.class.getName());
		assertEquals("", DBUtil.getResult("select PROPVAL from GridConfiguration where PROPNAME = 'AccountCreation-Status'", 1));
	}

	@Test
	void addAndInitiateStartsNoOtherUpgrade() throws Exception {
		post("DBUpgrade", "method=addDBUpgrade&utype=1&desc=m1&dfName=ddl.sql&dVal=m1&upgradeClassName=" + ISUSchemaHandler.class.getName());
		// the open upgrade's lock was committed; adding a second one fails, and the open one stays unstarted
		sql("update GridConfiguration set PROPVAL = '' where PROPNAME = 'AccountCreation-Status'");
		post("DBUpgrade", "method=addAndInitiateDBUpgrade&utype=1&desc=m2&dfName=ddl.sql&dVal=m2&upgradeClassName=" + ISUSchemaHandler.class.getName());
		// Still exactly one ServiceUpgrade row, with STATUS 1.
		assertEquals(List.of(List.of("1")), DBUtil.getResultAsList("select STATUS from ServiceUpgrade", 1));
	}

	@Test
	void statisticsListClusterConnectionsAndGridFigures() throws Exception {
		sql("insert into DBCluster (DBCLUSTERID, DEDICATED) values (7301, false)",
				"insert into GridServices (SERVICEID, ACCOUNTID, METADATAID) select 7301, 7311, METADATAID from ApplicationMetaData where NAME = 'MYSQL'",
				"insert into GridAccount (ACCOUNTID, ADDRESSID) values (7311, 7321)",
				"insert into GridAddress (ADDRESSID, ADDRESS) values (7321, '127.0.20.41'), (7322, '127.0.20.42'), (7323, '127.0.20.43')",
				"insert into GridVirtualNode (VIRTUALNODEID, MASTERID, SLAVEID, CLUSTERID) values (7331, 7322, 7323, 7311)",
				"insert into ClusterStats (DBCLUSTERID, TOTALDATASPACE, USEDDATASPACE) values (7301, 10, 4)");
		// each cluster's master and slave line: cluster IP, node, pool figures (none here) and the cluster's id
		String dbconn = body(post("StatisticsProvider", "type=dbconn"));
		// Only lines for the inserted cluster's IP are kept, since the start data may add other
		// clusters.
		assertEquals(List.of("127.0.20.41,127.0.20.42,-,-,-,-,7301", "127.0.20.41,127.0.20.43,-,-,-,-,7301"),
				dbconn.lines().filter(l -> l.startsWith("127.0.20.41,")).toList());
		String griddetails = body(post("StatisticsProvider", "type=griddetails"));
		// The first line is skipped. Free_Accounts 6 is the inserted TOTALDATASPACE of 10 less
		// USEDDATASPACE of 4.
		assertEquals(List.of("Service_Name=devgrid", "Total_Accounts=10", "Free_Accounts=6", "Minimum_Free_Accounts=500", "Accounts_Per_Schema=1"),
				griddetails.lines().skip(1).limit(5).toList());
	}
}
