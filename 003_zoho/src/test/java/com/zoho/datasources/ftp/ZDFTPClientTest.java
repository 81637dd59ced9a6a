/*
 * Starts real FTP, explicit-TLS FTPS and SFTP servers on loopback over a temp folder and checks
 * what the file client sees. The first test writes two CSV files, one in a sub folder, plus a text
 * file, then runs one listing per server type through the list helper. The second test lists a
 * single folder over plain FTP and compares the two path getters. Each server binds port 0, and
 * its real port is read back after start, so runs never clash on a fixed port.
 */
package com.zoho.datasources.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.datasources.schema.ZDFileProperty;

import stubs.dataprep.DataprepServer;

/** The file client lists matching files, sub folders included, over FTP, explicit FTPS and SFTP on loopback. */
class ZDFTPClientTest {

	@TempDir
	Path dir;

	@Test
	void listsMatchingFilesOverFtpFtpsAndSftp() throws Exception {
		Path home = Files.createDirectories(dir.resolve("home"));
		Files.writeString(home.resolve("a.csv"), "x\n1\n");
		Files.writeString(home.resolve("skip.txt"), "no");
		Files.writeString(Files.createDirectories(home.resolve("sub")).resolve("b.csv"), "x\n2\n");

		new DataprepServer(0, dir.toFile()); // makes a self-signed key store (server.p12)
		// The DataprepServer must be built before this loop, because the EXPLICIT pass loads the
		// server.p12 it writes and opens it with its shared password.
		for (String type : new String[] { "FTP", "EXPLICIT" }) {
			FtpServerFactory serverFactory = new FtpServerFactory();
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("127.0.0.1");
			listener.setPort(0);
			if (!type.equals("FTP")) {
				SslConfigurationFactory ssl = new SslConfigurationFactory();
				ssl.setKeystoreFile(new File(dir.toFile(), "server.p12"));
				ssl.setKeystoreType("PKCS12");
				ssl.setKeystorePassword(DataprepServer.PASSWORD);
				listener.setSslConfiguration(ssl.createSslConfiguration());
				// Explicit TLS keeps the listener plain; the client upgrades the session itself,
				// which is what the EXPLICIT client type has to meet.
				listener.setImplicitSsl(false);
			}
			serverFactory.addListener("default", listener.createListener());
			BaseUser user = new BaseUser();
			user.setName("u");
			user.setPassword("p");
			user.setHomeDirectory(home.toString());
			user.setAuthorities(List.<Authority>of(new WritePermission()));
			serverFactory.getUserManager().save(user);
			FtpServer server = serverFactory.createServer();
			server.start();
			try {
				// This is read after start, since port 0 only becomes a real port once the
				// listener binds.
				int port = serverFactory.getListener("default").getPort();
				// skip.txt fails the CSV pattern and b.csv comes from sub, so every protocol must
				// give the same two names; the type is the failure message.
				assertEquals(List.of("a.csv", "b.csv"), list(type, port, "/"), type);
			} finally {
				server.stop();
			}
		}

		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// The host key is generated on first use and kept in the temp folder.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.ser")));
		sshd.setPasswordAuthenticator((u, p, s) -> "u".equals(u) && "p".equals(p));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Roots the SFTP view at the same home folder, so "/" lists the same tree the FTP user
		// sees.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home));
		sshd.start();
		try {
			assertEquals(List.of("a.csv", "b.csv"), list("SSH", sshd.getPort(), "/"));
		} finally {
			sshd.stop();
		}
	}

	@Test
	void ftpListingGivesTheJoinedPathAsAbsPathAsSftpDoes() throws Exception {
		Path home = Files.createDirectories(dir.resolve("home"));
		Files.writeString(Files.createDirectories(home.resolve("sub")).resolve("b.csv"), "x\n2\n");
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		serverFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("u");
		user.setPassword("p");
		user.setHomeDirectory(home.toString());
		serverFactory.getUserManager().save(user);
		FtpServer server = serverFactory.createServer();
		server.start();
		ZDFTPClient client = new ZDFTPClient(new JSONObject().put("hostname", "127.0.0.1").put("port", serverFactory.getListener("default").getPort())
				.put("username", "u").put("password", "p").put("ftpservertype", "FTP"));
		try {
			// Listing "/sub" returns b.csv as its first entry, and both getters must give the
			// folder joined with the name.
			ZDFileProperty file = client.getListOfFilesAndFolders("/sub").getFileProperties().get(0);
			assertEquals("/sub/b.csv", file.getPath());
			assertEquals("/sub/b.csv", file.getAbsPath());
		} finally {
			client.closeConnection();
			server.stop();
		}
	}

	private static List<String> list(String type, int port, String folder) throws Exception {
		JSONObject config = new JSONObject().put("hostname", "127.0.0.1").put("port", port).put("username", "u").put("password", "p")
				.put("ftpservertype", type);
		ZDFTPClient client = new ZDFTPClient(config);
		try {
			// The window runs from -1 to a day (86400000 ms) past now, so it takes in every file
			// just written; names are sorted so the server's listing order cannot change the
			// result.
			return client.getFilesCreatedAfterSpecificTime(-1L, System.currentTimeMillis() + 86400000L, folder, ".*\\.csv", true, false)
					.stream().map(ZDFileProperty::getName).sorted().collect(Collectors.toList());
		} finally {
			client.closeConnection();
		}
	}
}
