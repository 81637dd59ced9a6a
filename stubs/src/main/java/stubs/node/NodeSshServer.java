/*
 * Stand-in for the grid's database nodes: other machines that the grid commands over SSH, which are
 * not rebuilt. An in-process SSH server (Apache MINA SSHD) on loopback that runs each command with
 * /bin/sh in a node home folder (HOME, with NODE_IP its address; the node's /home/sas/ in a command or script is that folder,
 * its /sbin/ip addr and hostname -I list the node's addresses), where stubs/node/backup/provisioning/runner.sh stands in for
 * the node-side provisioning script.
 */
package stubs.node;

import java.io.File;
import java.nio.file.Paths;
import java.util.logging.Logger;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;

/**
 * Usage: NodeSshServer LOOPBACK_IP PORT USER PASSWORD [NODE_HOME] (NODE_HOME defaults to stubs/node).
 * Example: java -cp 'target/classes:target/lib/*' stubs.node.NodeSshServer 127.0.0.2 2222 sas sas stubs/node
 */
public class NodeSshServer {

	private static final Logger LOGGER = Logger.getLogger(NodeSshServer.class.getName());

	public static SshServer start(String host, int port, String user, String password, File home) throws Exception {
		String dir = home.getAbsolutePath();
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost(host);
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get(System.getProperty("java.io.tmpdir"), "node-hostkey.ser")));
		sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		sshd.setCommandFactory((channel, command) -> {
			LOGGER.fine("node command: " + command);
			String env = "HOME='" + dir + "' NODE_IP='" + host + "' ";
			// a script sent on stdin ("bash -s") has its /home/sas/ mapped too; /sbin/ip addr and hostname -I list the node's own addresses
			String ip = "sh backup/provisioning/runner.sh ipAddr";
			String hosts = "sh backup/provisioning/runner.sh hostAddrs";
			String run = "bash -s".equals(command) ? "sed 's#/home/sas/#" + dir + "/#g; s#/sbin/ip addr#" + ip + "#g; s#hostname -I#" + hosts + "#g' | " + env + command
					: env + command.replace("/home/sas/", dir + "/").replace("/sbin/ip addr", ip).replace("hostname -I", hosts);
			return new ProcessShellCommandFactory().createCommand(channel, "cd '" + dir + "' && " + run);
		});
		sshd.start();
		LOGGER.info("node SSH server on " + host + ":" + sshd.getPort() + ", home " + dir);
		return sshd;
	}

	public static void main(String[] args) throws Exception {
		start(args[0], Integer.parseInt(args[1]), args[2], args[3], new File(args.length > 4 ? args[4] : "stubs/node"));
		Thread.currentThread().join();
	}
}
