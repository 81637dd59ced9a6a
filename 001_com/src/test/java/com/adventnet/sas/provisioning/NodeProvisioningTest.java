package com.adventnet.sas.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sas.GridTestHome;
import com.adventnet.sas.util.DBUtil;
import com.zoho.sas.ssh.SASSshUtil;

import java.io.File;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.node.NodeSshServer;

/** G5 provisioning over SSH: nodes added through the admin action prvNd, the node checked over SSH. */
class NodeProvisioningTest {

	private static SshServer backup, node;

	@BeforeAll
	static void grid() throws Exception {
		GridTestHome.init();
		backup = NodeSshServer.start("127.0.0.1", 0, "sas", "nodepass", new File("stubs/node"));
		node = NodeSshServer.start("127.0.0.2", backup.getPort(), "sas", "nodepass", new File("stubs/node"));
		System.setProperty("sas.ssh.port", String.valueOf(backup.getPort()));
		System.setProperty("zcp.node.password", "nodepass");
		GridTestHome.sql("delete from GridConfiguration where PROPNAME in ('server-username', 'sas-cold-start-legacy-secret-configured', 'get-running-processes-cmd', 'PROV-CMD', 'redis-instance')",
				"insert into GridConfiguration (PROPNAME, PROPVAL) values ('server-username', 'sas'), ('sas-cold-start-legacy-secret-configured', 'false'),"
						+ " ('get-running-processes-cmd', 'sh backup/provisioning/runner.sh getRunningProcesses'), ('PROV-CMD', 'sh backup/provisioning/runner.sh'), ('redis-instance', 'redis')",
				"delete from ApplicationMetaData where METADATAID = 8001", "insert into ApplicationMetaData (METADATAID, NAME) values (8001, 'BACKUP')",
				"delete from GridAddress where ADDRESSID = 8002 or ADDRESS = '127.0.0.2'", "insert into GridAddress (ADDRESSID, ADDRESS) values (8002, '127.0.0.1')",
				"delete from GridAccount where ACCOUNTID = 8003", "insert into GridAccount (ACCOUNTID, ADDRESSID, USERNAME) values (8003, 8002, 'sas')",
				"delete from GridServices where SERVICEID = 8004", "insert into GridServices (SERVICEID, ACCOUNTID, METADATAID, ISMAIN) values (8004, 8003, 8001, true)");
		long start = com.adventnet.sas.ds.SASUserScopingEngine.getStartId(1L);
		GridTestHome.sql("delete from SQGeneration where STARTID = " + start, "insert into SQGeneration (ID, STARTID, BATCHNUMBER) values (1, " + start + ", 0)");
		Configuration.initCrypto();
	}

	@AfterAll
	static void stop() throws Exception {
		backup.stop();
		node.stop();
	}

	@Test
	void adminActionAddsNodeOnce() throws Exception {
		String[] res = GridTestHome.action("action=prvNd&addNodeIp=127.0.0.2&addNodeType=APPLICATION_SERVER");
		assertEquals("200", res[0]);
		assertTrue(res[1].contains("\"pstatuscode\"=0"), res[1]);
		String id = DBUtil.getResult("select ADDRESSID from GridAddress where ADDRESS = '127.0.0.2'", 1);
		assertEquals("sas", DBUtil.getResult("select USERNAME from GridAccount where ADDRESSID = " + id, 1));
		assertEquals("1", DBUtil.getResult("select count(*) from GridNodes where NODEID = " + id, 1));
		assertTrue(GridTestHome.action("action=prvNd&addNodeIp=127.0.0.2&addNodeType=APPLICATION_SERVER")[1].contains("\"pstatuscode\"=1"));
		assertEquals("ok", SASSshUtil.execute("127.0.0.2", Configuration.convert("PROV-CMD checkProvCompatibility")));
	}
}
