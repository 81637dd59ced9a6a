package com.adventnet.sas.provisioning.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sas.GridTestHome;
import com.adventnet.sas.provisioning.ExecutionException;
import com.adventnet.sas.util.DBUtil;

import java.io.File;
import java.nio.file.Files;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.node.NodeSshServer;

/** Cluster health: the monitoring job checks master and slave of a cluster over SSH. */
class ClusterMonitorTest {

	private static SshServer master, slave;
	private static File masterHome, slaveHome;

	private static File node() throws Exception {
		File home = Files.createTempDirectory("node").toFile();
		new File(home, "backup/provisioning").mkdirs();
		new File(home, "fos").mkdirs();
		Files.copy(new File("stubs/node/backup/provisioning/runner.sh").toPath(), new File(home, "backup/provisioning/runner.sh").toPath());
		Files.writeString(new File(home, "fos/running").toPath(), "");
		return home;
	}

	@BeforeAll
	static void cluster() throws Exception {
		GridTestHome.init();
		masterHome = node();
		slaveHome = node();
		Files.writeString(new File(masterHome, "fos/vip.txt").toPath(), "127.0.0.9\n");
		master = NodeSshServer.start("127.0.0.14", 0, "sas", "nodepass", masterHome);
		slave = NodeSshServer.start("127.0.0.15", master.getPort(), "sas", "nodepass", slaveHome);
		System.setProperty("sas.ssh.port", String.valueOf(master.getPort()));
		System.setProperty("zcp.node.password", "nodepass");
		String check = "sh backup/provisioning/runner.sh ";
		GridTestHome.sql("delete from GridConfiguration where PROPNAME in ('server-username', 'sas-cold-start-legacy-secret-configured', 'db-management', 'public-ip-check', 'split-brain-check', 'fos-check', 'cms-operational-check', 'relieve-vip-cmd')",
				"insert into GridConfiguration (PROPNAME, PROPVAL) values ('server-username', 'sas'), ('sas-cold-start-legacy-secret-configured', 'false'), ('db-management', 'internal'),"
						// public-ip-check as each start sets it, which the node answers from its own addresses
						+ " ('public-ip-check', '/sbin/ip addr | grep :vip | grep -wF '), ('split-brain-check', '" + check + "hasIP'), ('fos-check', '" + check + "fosRunning'), ('cms-operational-check', 'false'), ('relieve-vip-cmd', '" + check + "releaseIP clusterip')",
				"delete from ApplicationMetaData where METADATAID = 9001", "insert into ApplicationMetaData (METADATAID, NAME) values (9001, 'MYSQL')",
				"delete from GridAddress where ADDRESSID between 9010 and 9012", "insert into GridAddress (ADDRESSID, ADDRESS, RESERVEDBY) values (9010, '127.0.0.9', 99), (9011, '127.0.0.14', 99), (9012, '127.0.0.15', 99)",
				"delete from GridAccount where ACCOUNTID = 9013", "insert into GridAccount (ACCOUNTID, ADDRESSID, USERNAME) values (9013, 9010, 'sas')",
				"delete from GridServices where SERVICEID = 9014", "insert into GridServices (SERVICEID, ACCOUNTID, METADATAID) values (9014, 9013, 9001)",
				"delete from GridVirtualNode where VIRTUALNODEID = 9020", "insert into GridVirtualNode (VIRTUALNODEID, MASTERID, SLAVEID, CLUSTERID) values (9020, 9011, 9012, 9013)",
				"delete from GridResources where RESOURCEID = 9020", "insert into GridResources (RESOURCEID, ADMINSTATUS, OPERATIONALSTATUS) values (9020, 1, 1)",
				"delete from ClusterMonitoringStatus where VIRTUALNODEID = 9020", "insert into ClusterMonitoringStatus (VIRTUALNODEID, STATUS) values (9020, 1)");
		com.adventnet.sas.provisioning.Configuration.initCrypto();
	}

	@AfterAll
	static void stop() throws Exception {
		master.stop();
		slave.stop();
	}

	@Test
	void healthyClusterThenMasterDown() throws Exception {
		new ClusterMonitoringTask().run(9020L);
		assertTrue(new ClusterMonitor(9020L).monitorCluster());
		assertEquals("1", DBUtil.getResult("select STATUS from ClusterMonitoringStatus where VIRTUALNODEID = 9020", 1));
		assertTrue(Files.readString(new File(masterHome, "runner.log").toPath()).contains("hasIP 127.0.0.9"));

		// the master's failover daemon stops: the master is found dead and gives the virtual IP up;
		// the slave has not taken it over yet, which the check reports as a failed command, and the
		// topology stays
		new File(masterHome, "fos/running").delete();
		assertThrows(ExecutionException.class, () -> new ClusterMonitor(9020L).monitorCluster());
		assertEquals("", Files.readString(new File(masterHome, "fos/vip.txt").toPath()));
		assertEquals("9011", DBUtil.getResult("select MASTERID from GridVirtualNode where VIRTUALNODEID = 9020", 1));
	}

	/** The main site answers a DR site's MasterStatusCheck by this rule: the node holding the cluster IP is the master. */
	@Test
	void slaveTakesTheClusterIpOver() throws Exception {
		Files.writeString(new File(masterHome, "fos/running").toPath(), "");
		Files.writeString(new File(masterHome, "fos/vip.txt").toPath(), "127.0.0.9\n");
		assertTrue(ClusterMonitor.isMasterOK("127.0.0.9", "127.0.0.14"));
		// a slave that does not hold the cluster IP fails the check
		assertThrows(ExecutionException.class, () -> ClusterMonitor.hasSlaveTakenOver("127.0.0.9", "127.0.0.14", "127.0.0.15"));

		// the master's failover daemon gives the cluster IP up and the slave's takes it
		Files.writeString(new File(masterHome, "fos/vip.txt").toPath(), "");
		Files.writeString(new File(slaveHome, "fos/vip.txt").toPath(), "127.0.0.9\n");
		assertFalse(ClusterMonitor.isMasterOK("127.0.0.9", "127.0.0.14"));
		assertTrue(ClusterMonitor.hasSlaveTakenOver("127.0.0.9", "127.0.0.14", "127.0.0.15"));
		Files.writeString(new File(slaveHome, "fos/vip.txt").toPath(), "");
		Files.writeString(new File(masterHome, "fos/vip.txt").toPath(), "127.0.0.9\n");
	}
}
