package com.adventnet.sas.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sas.TestGridHome;
import com.adventnet.sas.util.DBUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** G7: the coordinator is the first operational main-group app server with a heartbeat of at most 90 s; when it stops beating, the next one is. */
class AppServerMonitorTest {

	@BeforeAll
	static void grid() throws Exception {
		TestGridHome.set("testgrid.routing", "true");
		TestGridHome.init();
		// root-context servers of the main group are watched only with this setting
		TestGridHome.set("sas.at.heartbeat.main.group.monitoring.special.app", "true");
		for (String q : new String[] { "insert into GridAddress (ADDRESSID, ADDRESS) values (11, '127.0.21.4'), (14, '127.0.21.5')",
				"insert into AppServerVersion (VERSIONID, ISMAIN, CATEGORY) values (1, true, 'GAC')",
				"insert into GridAccount (ACCOUNTID, ADDRESSID, USERNAME) values (12, 11, 'root'), (15, 14, 'root')",
				"insert into GridServices (SERVICEID, ACCOUNTID, LOADSTATUS) values (13, 12, 1), (16, 15, 1)",
				"insert into GridResources (RESOURCEID, OPERATIONALSTATUS) values (13, 1), (16, 1)",
				"insert into GridReplacementPref (CONFIGUREDNODE, SHOULDREPLACE, REPLACEMENTSTATUS) values (11, true, 1), (14, true, 1)",
				"insert into ApplicationServer (APPLICATIONSERVERID, VERSIONID) values (13, 1), (16, 1)",
				"insert into AppServerHeartbeat (APP_SERVER_ID, WAR) values (13, ''), (16, '')" }) {
			DBUtil.executeUpdate(q);
		}
	}

	@AfterAll
	static void restore() {
		TestGridHome.restore();
	}

	private static void lastBeat(long server, long millisAgo) throws Exception {
		DBUtil.executeUpdate("update AppServerHeartbeat set PINGTIME = unix_timestamp() * 1000 - " + millisAgo + " where APP_SERVER_ID = " + server);
	}

	@Test
	void nextServerTakesOverWhenTheFirstStopsBeating() throws Exception {
		DBUtil.executeUpdate("update GridResources set OPERATIONALSTATUS = 1");
		lastBeat(13, 0);
		lastBeat(16, 0);
		assertEquals(13L, AppServerMonitor.getCoordinatorDetails().id);
		lastBeat(13, 91000);
		assertEquals(16L, AppServerMonitor.getCoordinatorDetails().id);
	}

	/** The coordinator's handling of a failed server that its account marks for replacement: out of service, found by its service's address. */
	@Test
	void failedServerMarkedForReplacementGoesOutOfService() throws Exception {
		DBUtil.executeUpdate("update GridAccount set SHOULDREPLACE = true where ACCOUNTID = 12");
		AppServerMonitor.handleAppServerFailure(13L);
		assertEquals("0", DBUtil.getResult("select OPERATIONALSTATUS from GridResources where RESOURCEID = 13", 1));
		assertEquals("1", DBUtil.getResult("select OPERATIONALSTATUS from GridResources where RESOURCEID = 16", 1));
		assertEquals("127.0.21.4", com.adventnet.sas.provisioning.cluster.Cluster.getServiceIP(13L));
	}
}
