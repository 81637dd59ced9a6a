package com.adventnet.sas.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sas.GridTestHome;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.Deployer;
import com.adventnet.sas.util.DBUtil;
import com.zoho.sas.ssh.SASSshUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.node.NodeSshServer;

/** Provisioning over SSH: nodes added through the admin action prvNd and checked over SSH; free node choice. */
class NodeProvisioningTest {

	/**
	 * Stub servers started once for the class, kept so that stop() can shut them down.
	 */
	private static SshServer backup, node, node4, node5, node8;

	@BeforeAll
	static void grid() throws Exception {
		GridTestHome.init();
		// Port 0 lets the backup stub take a free port, which every other stub then reuses on its
		// own address.
		backup = NodeSshServer.start("127.0.0.1", 0, "sas", "nodepass", new File("stubs/node"));
		node = NodeSshServer.start("127.0.0.2", backup.getPort(), "sas", "nodepass", new File("stubs/node"));
		node4 = NodeSshServer.start("127.0.0.4", backup.getPort(), "sas", "nodepass", new File("stubs/node"));
		node5 = NodeSshServer.start("127.0.0.5", backup.getPort(), "sas", "nodepass", new File("stubs/node"));
		node8 = NodeSshServer.start("127.0.0.8", backup.getPort(), "sas", "nodepass", new File("stubs/node"));
		// SSH from this JVM goes to the stubs' port with the stubs' password.
		System.setProperty("sas.ssh.port", String.valueOf(backup.getPort()));
		System.setProperty("zcp.node.password", "nodepass");
		// the node commands as the start data ships them
		GridTestHome.shippedConf("server-username", "get-running-processes-cmd", "PROV-CMD", "install-mysql-cmd", "install-fos", "fos-check", "mysql-root-password",
				"mysql-readonly-username", "mysql-readonly-password");
		GridTestHome.sql("delete from GridConfiguration where PROPNAME in ('sas-cold-start-legacy-secret-configured', 'redis-instance', 'backup_server_password')",
				"insert into GridConfiguration (PROPNAME, PROPVAL) values ('sas-cold-start-legacy-secret-configured', 'false'), ('redis-instance', 'redis'), ('backup_server_password', '')",
				"delete from ApplicationMetaData where METADATAID in (8001, 8005)",
				"insert into ApplicationMetaData (METADATAID, NAME, INSTALLDIR, DEPLOYERCLASSNAME) values (8001, 'BACKUP', null, null), (8005, 'MYSQL', '/home/sas', 'com.adventnet.sas.provisioning.db.MysqlDeployer')",
				"delete from GridAddress where ADDRESSID = 8002 or ADDRESS = '127.0.0.2'", "insert into GridAddress (ADDRESSID, ADDRESS) values (8002, '127.0.0.1')",
				"delete from GridAccount where ACCOUNTID = 8003", "insert into GridAccount (ACCOUNTID, ADDRESSID, USERNAME) values (8003, 8002, 'sas')",
				"delete from GridServices where SERVICEID = 8004", "insert into GridServices (SERVICEID, ACCOUNTID, METADATAID, ISMAIN) values (8004, 8003, 8001, true)");
		Configuration.initCrypto();
		// the grid database's login, which the node's database install gets
		Properties db = PersistenceInitializer.getDBProperties();
		db.setProperty("schemaname", URI.create(GridTestHome.URL.substring(5)).getPath().substring(1));
		SASInitializer.initialize(db);
	}

	@AfterAll
	static void stop() throws Exception {
		for (SshServer s : new SshServer[] {backup, node, node4, node5, node8}) {
			s.stop();
		}
	}

	@Test
	void adminActionAddsNodeOnce() throws Exception {
		// res[0] is checked as the status code and res[1] as the body carrying pstatuscode.
		String[] res = GridTestHome.action("action=prvNd&addNodeIp=127.0.0.2&addNodeType=APPLICATION_SERVER");
		assertEquals("200", res[0]);
		assertTrue(res[1].contains("\"pstatuscode\"=0"), res[1]);
		// The node's address id doubles as its GridNodes NODEID.
		String id = DBUtil.getResult("select ADDRESSID from GridAddress where ADDRESS = '127.0.0.2'", 1);
		assertEquals("sas", DBUtil.getResult("select USERNAME from GridAccount where ADDRESSID = " + id, 1));
		assertEquals("1", DBUtil.getResult("select count(*) from GridNodes where NODEID = " + id, 1));
		// Adding the same address again gives pstatuscode 1, and the count above shows a single
		// node row.
		assertTrue(GridTestHome.action("action=prvNd&addNodeIp=127.0.0.2&addNodeType=APPLICATION_SERVER")[1].contains("\"pstatuscode\"=1"));
		// Configuration.convert expands PROV-CMD from the shipped configuration, and the stub node
		// answers ok.
		assertEquals("ok", SASSshUtil.execute("127.0.0.2", Configuration.convert("PROV-CMD checkProvCompatibility")));
	}

	@Test
	void databaseNodeAddedByAdminActionIsReservedAsFreeNode() throws Exception {
		asAppServer1();
		// the admin action marks a database node free for its type; the cluster's free node choice
		// then finds and reserves it
		GridTestHome.sql("update GridAddress set RESERVEDBY = 99 where RESERVEDBY is null or RESERVEDBY = 'MYSQL'",
				"delete from GridNodes where NODEID in (select ADDRESSID from GridAddress where ADDRESS = '127.0.0.8')",
				"delete from GridAccount where ADDRESSID in (select ADDRESSID from GridAddress where ADDRESS in ('127.0.0.8', '127.0.0.10'))",
				"delete from GridAddress where ADDRESS in ('127.0.0.8', '127.0.0.10')", "insert into GridAddress (ADDRESSID, ADDRESS, RESERVEDBY) values (8110, '127.0.0.10', 99)");
		String[] res = GridTestHome.action("action=prvNd&addNodeIp=127.0.0.8&addNodeType=MYSQL&clusterTag=127.0.0.10");
		assertTrue(res[1].contains("\"pstatuscode\"=0"), res[1]);
		// The added node is marked with its type name, which makes it free for MYSQL.
		assertEquals("MYSQL", DBUtil.getResult("select RESERVEDBY from GridAddress where ADDRESS = '127.0.0.8'", 1));
		assertEquals("127.0.0.8", NodeStore.getFreeNode("MYSQL", "127.0.0.10"));
		// Choosing the node reserves it for app server 1, the id set by asAppServer1.
		assertEquals("1", DBUtil.getResult("select RESERVEDBY from GridAddress where ADDRESS = '127.0.0.8'", 1));
	}

	@Test
	void freeNodeChoiceAndReservation() throws Exception {
		asAppServer1();
		// nodes .4 (free disk 300) and .5 (100, tagged to cluster IP .9); .6 (900) holds a second
		// account, so it can only be an app server; .7 (800) is reserved already
		GridTestHome.sql("update GridAddress set RESERVEDBY = 99 where RESERVEDBY is null",
				"delete from GridAddress where ADDRESSID between 8100 and 8107", "delete from GridAccount where ACCOUNTID between 8100 and 8108", "delete from GridNodes where NODEID between 8100 and 8107",
				"insert into GridAddress (ADDRESSID, ADDRESS, TAG, RESERVEDBY) values (8109, '127.0.0.9', null, 99), (8104, '127.0.0.4', null, null), (8105, '127.0.0.5', 8109, null), (8106, '127.0.0.6', null, null), (8107, '127.0.0.7', null, 5)",
				"insert into GridAccount (ACCOUNTID, ADDRESSID, USERNAME) values (8104, 8104, 'sas'), (8105, 8105, 'sas'), (8106, 8106, 'sas'), (8108, 8106, 'app2'), (8107, 8107, 'sas')",
				"insert into GridNodes (NODEID, DISKSIZE, FREEDISK) values (8104, 1000, 300), (8105, 1000, 100), (8106, 1000, 900), (8107, 1000, 800)");
		// .5 is tagged to .9's address id, so a request for that cluster IP picks it despite
		// having less free disk than .4.
		assertEquals("127.0.0.5", NodeStore.getFreeNode("MYSQL", "127.0.0.9"));
		// Without a tag the choice is .4, not .6 with more free disk, because .6 holds a second
		// account. .7 is already reserved.
		assertEquals("127.0.0.4", NodeStore.getFreeNode("MYSQL"));
		assertEquals("1", DBUtil.getResult("select RESERVEDBY from GridAddress where ADDRESS = '127.0.0.4'", 1));
		// Once no candidate is left, the choice throws.
		assertThrows(Exception.class, () -> NodeStore.getFreeNode("MYSQL"));
	}

	@Test
	void clusterDeployedOnNodesGivesTheMasterTheClusterIp() throws Exception {
		File masterHome = nodeHome(), slaveHome = nodeHome();
		SshServer master = NodeSshServer.start("127.0.0.16", backup.getPort(), "sas", "nodepass", masterHome);
		SshServer slave = NodeSshServer.start("127.0.0.17", backup.getPort(), "sas", "nodepass", slaveHome);
		try {
			// The cluster IP is .18, the master .16 and the slave .17, as the checks below read
			// them.
			Deployer.provisionCluster(new ClusterDetail("127.0.0.18", "127.0.0.16", "127.0.0.17", new ArrayList<>(List.of("MYSQL")), new ArrayList<>()));
			// both nodes run the failover daemon; the master holds the cluster IP
			assertTrue(new File(slaveHome, "fos/running").exists());
			assertFalse(new File(slaveHome, "fos/vip.txt").exists());
			assertEquals("127.0.0.18\n", Files.readString(new File(masterHome, "fos/vip.txt").toPath()));
		} finally {
			master.stop();
			slave.stop();
		}
	}

	@Test
	void nodeWithFailedProxyInstallIsNotAlive() throws Exception {
		File home = nodeHome();
		SshServer n = NodeSshServer.start("127.0.0.19", backup.getPort(), "sas", "nodepass", home);
		try {
			// The node counts as alive until the failed-install marker appears.
			assertTrue(NodeStore.isAlive("127.0.0.19"));
			new File(home, "proxysql").mkdirs();
			// An empty marker file is enough to make isAlive return false.
			Files.writeString(new File(home, "proxysql/INSTALLATION_FAILED_EARLIER").toPath(), "");
			assertFalse(NodeStore.isAlive("127.0.0.19"));
		} finally {
			n.stop();
		}
	}

	@Test
	void rootPasswordWithDollarSignReachesTheFailoverCommand() throws Exception {
		System.setProperty("db.mysql-root-password", "pa$1word");
		try {
			// The single quotes around the password keep a shell from expanding $1, so the literal
			// value reaches installFOS.
			assertTrue(Cluster.getInstallFOSCmd("127.0.0.18", "127.0.0.16", "MYSQL").contains("installFOS 'pa$1word' 127.0.0.18 127.0.0.16"));
		} finally {
			System.clearProperty("db.mysql-root-password");
		}
	}

	@Test
	void adminActionListsClustersWithIdAddressAndMainFlag() throws Exception {
		GridTestHome.sql("delete from DBCluster where DBCLUSTERID = 8004", "insert into DBCluster (DBCLUSTERID, TYPE) values (8004, 'backup')");
		String[] res = GridTestHome.action("action=fetchClusters");
		assertTrue(res[1].contains("{isMain=1, clusterId=8004, clusterIp=127.0.0.1}"), res[1]);
	}

	/** A node's home as the repository has it: the provisioning script only. */
	private static File nodeHome() throws Exception {
		// A new temporary directory on each call, so every node stub writes to its own home.
		File home = Files.createTempDirectory("node").toFile();
		new File(home, "backup/provisioning").mkdirs();
		// The script path is relative to the working directory, which must hold stubs/node.
		Files.copy(new File("stubs/node/backup/provisioning/runner.sh").toPath(), new File(home, "backup/provisioning/runner.sh").toPath());
		return home;
	}

	/** This JVM acts as app server 1, the server that reserves nodes. */
	private static void asAppServer1() throws Exception {
		// Reflection sets the static appServerID to 1, and nothing resets it, so it stays 1 for
		// later tests in the same JVM.
		Field id = com.adventnet.sas.startup.StartupNotification.class.getDeclaredField("appServerID");
		id.setAccessible(true);
		id.set(null, 1L);
	}
}
