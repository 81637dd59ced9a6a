package com.adventnet.sas.provisioning.sitereplication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sas.GridTestHome;
import com.adventnet.sas.provisioning.ExecutionException;
import com.adventnet.sas.provisioning.cluster.ClusterMonitor;

import java.io.File;
import java.nio.file.Files;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.node.NodeSshServer;

/**
 * G13: the rule by which the main site answers a DR site's MasterStatusCheck: the node holding the
 * cluster IP is the master; when the slave holds it, the slave has taken over.
 */
class SiteRoleSwitchTest {

	private static SshServer master, slave;
	private static File masterHome, slaveHome;

	private static File node(String vip) throws Exception {
		File home = Files.createTempDirectory("node").toFile();
		new File(home, "backup/provisioning").mkdirs();
		new File(home, "fos").mkdirs();
		Files.copy(new File("stubs/node/backup/provisioning/runner.sh").toPath(), new File(home, "backup/provisioning/runner.sh").toPath());
		Files.writeString(new File(home, "fos/vip.txt").toPath(), vip);
		Files.writeString(new File(home, "fos/running").toPath(), "");
		return home;
	}

	@BeforeAll
	static void nodes() throws Exception {
		GridTestHome.init();
		masterHome = node("127.0.24.50\n");
		slaveHome = node("");
		master = NodeSshServer.start("127.0.24.51", 0, "sas", "nodepass", masterHome);
		slave = NodeSshServer.start("127.0.24.52", master.getPort(), "sas", "nodepass", slaveHome);
		System.setProperty("sas.ssh.port", String.valueOf(master.getPort()));
		System.setProperty("zcp.node.password", "nodepass");
		GridTestHome.sql("delete from GridConfiguration where PROPNAME in ('server-username', 'sas-cold-start-legacy-secret-configured', 'public-ip-check', 'fos-check')",
				"insert into GridConfiguration (PROPNAME, PROPVAL) values ('server-username', 'sas'), ('sas-cold-start-legacy-secret-configured', 'false'), ('public-ip-check', 'sh backup/provisioning/runner.sh hasIP'), ('fos-check', 'sh backup/provisioning/runner.sh fosRunning')");
		com.adventnet.sas.provisioning.Configuration.initCrypto();
	}

	@AfterAll
	static void stop() throws Exception {
		master.stop();
		slave.stop();
	}

	@Test
	void slaveTakesTheClusterIpOver() throws Exception {
		assertTrue(ClusterMonitor.isMasterOK("127.0.24.50", "127.0.24.51"));
		// a slave that does not hold the cluster IP fails the check
		assertThrows(ExecutionException.class, () -> ClusterMonitor.hasSlaveTakenOver("127.0.24.50", "127.0.24.51", "127.0.24.52"));

		// the master's failover daemon gives the cluster IP up and the slave's takes it
		Files.writeString(new File(masterHome, "fos/vip.txt").toPath(), "");
		Files.writeString(new File(slaveHome, "fos/vip.txt").toPath(), "127.0.24.50\n");
		assertFalse(ClusterMonitor.isMasterOK("127.0.24.50", "127.0.24.51"));
		assertTrue(ClusterMonitor.hasSlaveTakenOver("127.0.24.50", "127.0.24.51", "127.0.24.52"));
	}
}
