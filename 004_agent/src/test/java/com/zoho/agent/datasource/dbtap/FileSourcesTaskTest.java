/*
 * Drives GetFileSourcesTask through the harness against a local folder, an embedded FTP server and
 * an embedded SFTP server, each seeded with one csv and one txt file. discoverAndSync runs a
 * DISCOVER task filtered to csv names and then a SYNC task into raw dataset 501 on audit 88. It
 * checks the uploads on the API server and the records on the data-prep server. The FTP test also
 * calls the FTP class directly for listing and for batch writing.
 */
package com.zoho.agent.datasource.dbtap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.AgentHarness;
import com.zoho.agent.filesources.file.LocalFiles;
import com.zoho.agent.filesources.ftp.FTP;
import com.zoho.datasources.schema.ZDFileCatalog;
import com.zoho.datasources.schema.ZDFileProperty;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.agentapi.AgentApiServer;

class FileSourcesTaskTest {

	/** Runs a discover and a sync of a file source; returns the content of the synced file. */
	static String discoverAndSync(JSONObject config, String path, long taskId) throws Exception {
		AgentApiServer server = AgentHarness.server();
		// The config is copied through toString before connectioncatalogaudit 77 is added, so the
		// sync below gets the caller's config without that key.
		JSONObject discover = new JSONObject().put("I", taskId).put("T", GetFileSourcesTask.class.getName()).put("AGENT_ID", AgentHarness.AGENT_ID)
				.put("mode", "DISCOVER").put("connection", "9").put("config", new JSONObject(config.toString()).put("connectioncatalogaudit", 77))
				.put("catalog", new JSONObject().put("pattern", ".*\\.csv").put("path", path));
		// Counting uploads before the discover lets the check below expect exactly two more across
		// both tasks, whatever earlier tests uploaded.
		int uploads = server.getReceived("/uploads/import").size();
		assertEquals("SUCCESS", AgentHarness.run(discover).getString("S"));
		List<AgentApiServer.Received> imports = server.getReceived("/uploads/import");
		// The newest upload is read as the catalog; the pattern must keep orders.csv and leave out
		// notes.txt.
		String catalog = Files.readString(imports.get(imports.size() - 1).files.get("filename").toPath());
		assertTrue(catalog.contains("orders.csv") && !catalog.contains("notes.txt"), catalog);
		JSONArray catalogs = AgentHarness.dataprep().catalogAudits.get(77L).getJSONArray("catalogs");
		// The last catalog recorded for audit 77 on the data-prep server must hold the same text
		// as the file uploaded to the API server.
		assertEquals(catalog, new String(AgentHarness.dataprep().uploads.get(catalogs.getString(catalogs.length() - 1))));

		// The sync catalog is keyed by raw dataset id 501; a batch size of 5 is more than the one
		// matching file, so a single batch is expected, marked as the last.
		JSONObject sync = new JSONObject().put("I", taskId + 1).put("T", GetFileSourcesTask.class.getName()).put("AGENT_ID", AgentHarness.AGENT_ID)
				.put("mode", "SYNC").put("datasourceaudit", "88").put("config", config)
				.put("catalog", new JSONObject().put("501", new JSONObject().put("pattern", ".*\\.csv").put("path", path).put("max_allowed_file_size", 1048576)))
				.put("dataIntervalConfig", new JSONObject().put("fetch_type", "import_all_data").put("max_file_batch_size", 5));
		assertEquals("SUCCESS", AgentHarness.run(sync).getString("S"));
		imports = server.getReceived("/uploads/import");
		assertEquals(uploads + 2, imports.size());
		// the batches and the source log, as the data-prep stand-in holds them
		JSONObject audit = AgentHarness.dataprep().audits.get(88L);
		JSONArray batches = audit.getJSONArray("batches");
		JSONObject batch = batches.getJSONObject(batches.length() - 1);
		assertEquals(501, batch.getLong("rawdataset"));
		assertTrue(batch.getBoolean("is_last_batch"));
		assertTrue(audit.get("source_audit_log").toString().contains("orders.csv"), audit.toString());
		return new String(AgentHarness.dataprep().uploads.get(batch.getString("upload_id")));
	}

	/**
	 * Collects the names into a sorted set so that comparisons ignore listing order.
	 */
	static Set<String> names(ZDFileCatalog catalog) {
		Set<String> names = new TreeSet<>();
		for (ZDFileProperty file : catalog.getFileProperties()) {
			names.add(file.getName());
		}
		return names;
	}

	@Test
	void localFolderIsCataloguedAndSynced(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("orders.csv"), "id,item\n1,pen\n");
		Files.writeString(dir.resolve("notes.txt"), "not data");
		assertEquals("id,item\n1,pen\n", discoverAndSync(new JSONObject().put("type", 20).put("path", dir.toString()), dir.toString(), 41));
		// a catalog without a pattern lists every file
		JSONObject config = new JSONObject().put("type", 20).put("path", dir.toString());
		// LocalFiles is called directly here, with no pattern in the catalog, so the txt file must
		// appear too.
		assertEquals(Set.of("notes.txt", "orders.csv"), names(new LocalFiles(9L, config).getListOfFilesAndFolders(config, new JSONObject().put("path", dir.toString()))));
	}

	@Test
	void ftpFolderIsCataloguedAndSynced(@TempDir Path dir, @TempDir Path out) throws Exception {
		Files.writeString(dir.resolve("orders.csv"), "id,item\n2,ink\n");
		Files.writeString(dir.resolve("notes.txt"), "not data");
		int port;
		// Port 0 lets the system pick a free port, which is read and then released for the FTP
		// listener.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("agent");
		user.setPassword("secret");
		user.setHomeDirectory(dir.toString());
		user.setAuthorities(List.of(new WritePermission()));
		// A single user is saved, whose home is the seeded folder, so the config path / lists that
		// folder.
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		FtpServer ftp = factory.createServer();
		ftp.start();
		try {
			JSONObject config = new JSONObject().put("type", 19).put("hostname", "127.0.0.1").put("port", port)
					.put("username", "agent").put("password", "secret").put("ftpservertype", "FTP");
			assertEquals("id,item\n2,ink\n", discoverAndSync(config, "/", 51));
			// a catalog without a path or pattern lists the home folder, and a batch of two files brings both
			// written a minute back, as a listing leaves out files modified at its own end time
			Files.writeString(dir.resolve("more.csv"), "id,item\n3,pad\n").toFile().setLastModified(System.currentTimeMillis() - 60000);
			assertEquals(Set.of("more.csv", "notes.txt", "orders.csv"), names(new FTP(9L, config).getListOfFilesAndFolders(config, new JSONObject())));
			List<String> contents = new ArrayList<>();
			// writeBatchFiles returns the paths of the files it wrote under out; the contents are
			// sorted before comparing because the test does not rely on their order.
			for (String file : new FTP(config, 88L).writeBatchFiles(out.toString(), new JSONObject().put("pattern", ".*\\.csv").put("max_allowed_file_size", 1024),
					new JSONObject().put("fetch_type", "import_all_data").put("max_file_batch_size", 5), 501L)) {
				contents.add(Files.readString(Path.of(file)));
			}
			assertEquals(List.of("id,item\n2,ink\n", "id,item\n3,pad\n"), contents.stream().sorted().toList());
		} finally {
			ftp.stop();
		}
	}

	@Test
	void sftpFolderIsCataloguedAndSynced(@TempDir Path dir, @TempDir Path keys) throws Exception {
		Files.writeString(dir.resolve("orders.csv"), "id,item\n3,pad\n");
		Files.writeString(dir.resolve("notes.txt"), "not data");
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// The host key is generated into the temporary key folder, so no key file has to exist
		// beforehand.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(keys.resolve("host.ser")));
		sshd.setPasswordAuthenticator((name, password, session) -> "agent".equals(name) && "secret".equals(password));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// The virtual file system roots each session at dir, so / in the config is the seeded
		// folder; port 0 becomes a real port after start.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir));
		sshd.start();
		try {
			JSONObject config = new JSONObject().put("type", 19).put("hostname", "127.0.0.1").put("port", sshd.getPort())
					.put("username", "agent").put("password", "secret").put("ftpservertype", "SSH");
			// Only ftpservertype differs from the FTP config, and that alone selects the SSH
			// transfer.
			assertEquals("id,item\n3,pad\n", discoverAndSync(config, "/", 61));
		} finally {
			sshd.stop();
		}
	}
}
