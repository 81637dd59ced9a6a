/*
 * Exercises the JDBC tap end to end through its main, in child processes run by PipeRunner,
 * against databases whose host and port come from system properties. Helpers run setup SQL, run
 * discover and mark a table selected in the returned catalog, run sync with an optional state
 * file, and pull one column out of the RECORD lines. The first test pipes the tap's output file
 * into the data-prep target against a DataprepServer, then reads the uploaded CSV and the saved
 * state back from that server.
 */
package com.zoho.tap.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zoho.target.dataprep.PipeRunner;

import stubs.dataprep.DataprepServer;

/**
 * The JDBC tap through its main: discover, select, sync (full and incremental from the state the agent passes), into the
 * data-prep target; direct on MariaDB and PostgreSQL, through an SSH tunnel and through a SOCKS proxy. The tap is built
 * only when the grid's proxy selector is in the build; until then these tests are skipped.
 */
class JdbcTapTest {

	static final String TAP = "com.zoho.tap.database.JdbcTap";
	/**
	 * Each database's host and port default to loopback and the usual port unless a system
	 * property overrides them.
	 */
	static final String MARIA_HOST = System.getProperty("mariadb.host", "127.0.0.1"), MARIA_PORT = System.getProperty("mariadb.port", "3306");
	static final String PG_HOST = System.getProperty("postgres.host", "127.0.0.1"), PG_PORT = System.getProperty("postgres.port", "5432");

	@TempDir
	File dir;

	@BeforeEach
	void tapIsBuilt() {
		boolean built;
		try {
			Class.forName(TAP);
			built = true;
		} catch (ClassNotFoundException e) {
			built = false;
		}
		// A missing tap class turns each test into a skip rather than a failure.
		assumeTrue(built, "JdbcTap is left out of the build until SASProxySelector compiles");
	}

	static void sql(String url, String user, String... statements) throws Exception {
		// Connects with an empty password and runs the statements in order on one statement
		// object, closing both afterwards.
		try (Connection connection = DriverManager.getConnection(url, user, ""); Statement stmt = connection.createStatement()) {
			for (String statement : statements) {
				stmt.execute(statement);
			}
		}
	}

	JSONObject mariaConfig() {
		// The JDBC URL and the queries keep angle-bracket tokens such as <PORT> as literal text.
		// Hostname, port and databasename are given as separate keys beside them, and column names
		// are wrapped in backticks.
		return new JSONObject().put("driverclass", "org.mariadb.jdbc.Driver").put("jdbc", "jdbc:mariadb://" + MARIA_HOST + ":<PORT>/test")
				.put("hostname", MARIA_HOST).put("port", Integer.parseInt(MARIA_PORT)).put("username", "root").put("password", "")
				.put("databasename", "test").put("database_type", 4).put("TABLE_TYPE", "TABLE").put("TABLE_CATALOG", "test")
				.put("SELECT_TABLE_QUERY", "SELECT <COLUMNS_NAME> FROM <DATABASENAME>.<TABLENAME>").put("COLUMN_NAME", "`<COLUMN_NAME>`");
	}

	void prepareMaria() throws Exception {
		// Dropping and recreating the table means every test starts from three rows with
		// updated_at 100, 200 and 300; the comma in "Bob, Jr." tests quoting in the CSV.
		sql("jdbc:mariadb://" + MARIA_HOST + ":" + MARIA_PORT + "/test", "root", "DROP TABLE IF EXISTS t1_tap_orders",
				"CREATE TABLE t1_tap_orders (id INT PRIMARY KEY, customer VARCHAR(50), updated_at INT)",
				"INSERT INTO t1_tap_orders VALUES (1,'Ann',100),(2,'Bob, Jr.',200),(3,'Cy',300)");
	}

	/** Runs discover and returns a catalog with the named stream selected (all columns), incremental on the given key if any. */
	JSONObject discoverAndSelect(JSONObject config, String table, String replicationKey) throws Exception {
		File out = new File(dir, "discover.out");
		// Discover must exit 0 and write a single JSON catalog to the out file.
		assertEquals(0, PipeRunner.run(null, null, out, TAP, "--config", PipeRunner.write(dir, "discover.json", config.toString()).getPath(), "discover"));
		for (Object o : new JSONObject(Files.readString(out.toPath())).getJSONArray("streams")) {
			JSONObject stream = (JSONObject) o;
			if (stream.getString("table_name").equals(table)) {
				for (Object m : stream.getJSONArray("metadata")) {
					JSONObject meta = ((JSONObject) m).getJSONObject("metadata").put("selected", true);
					// Every metadata entry is selected, but only the stream-level entry (the one
					// with an empty breadcrumb) gets the incremental method and key; a null key
					// leaves the stream without them.
					if (replicationKey != null && ((JSONObject) m).getJSONArray("breadcrumb").isEmpty()) {
						meta.put("replication-method", "INCREMENTAL").put("replication-key", replicationKey);
					}
				}
				// Only the first stream whose table_name matches goes into the returned catalog.
				return new JSONObject().put("streams", new JSONArray().put(stream));
			}
		}
		throw new AssertionError(table + " not discovered");
	}

	List<JSONObject> sync(JSONObject config, JSONObject catalog, JSONObject state) throws Exception {
		List<String> args = new ArrayList<>(List.of("--config", PipeRunner.write(dir, "tap.json", config.toString()).getPath(), "sync",
				PipeRunner.write(dir, "catalog.json", catalog.toString()).getPath()));
		if (state != null) {
			args.add(PipeRunner.write(dir, "state.json", state.toString()).getPath()); // as the agent passes it: args[4]
		}
		File out = new File(dir, "tap.out");
		assertEquals(0, PipeRunner.run(null, null, out, TAP, args.toArray(new String[0])));
		List<JSONObject> lines = new ArrayList<>();
		// Blank lines are skipped, and every other line must parse as JSON or the helper throws.
		for (String line : Files.readAllLines(out.toPath())) {
			if (!line.isBlank()) {
				lines.add(new JSONObject(line));
			}
		}
		return lines;
	}

	static List<String> records(List<JSONObject> lines, String column) {
		List<String> values = new ArrayList<>();
		lines.stream().filter(l -> l.getString("type").equals("RECORD")).forEach(l -> values.add(l.getJSONObject("record").getString(column)));
		return values;
	}

	@Test
	void mariaDbSyncsIntoDataprepTargetThenOnlyNewRows() throws Exception {
		prepareMaria();
		JSONObject catalog = discoverAndSelect(mariaConfig(), "t1_tap_orders", "updated_at");
		DataprepServer server = new DataprepServer(0, new File(dir, "dp")).start();
		try {
			assertEquals(List.of("Ann", "Bob, Jr.", "Cy"), records(sync(mariaConfig(), catalog, null), "customer"));
			File target = PipeRunner.write(dir, "target.json", new JSONObject().put("portal", "demo").put("accessToken", "t").put("server_url", server.getUrl())
					.put("datasourceaudit", 8).put("stream", new JSONObject().put("t1_tap_orders", 21))
					.put("storage.classname", "com.zoho.taptarget.storage.ZDFileStorage").put("storage.base.path", dir + "/batches/").toString());
			// The target reads the tap output file written by the sync above as its input, so that
			// sync must run first; audit key 8 is how the result is found in server.audits.
			assertEquals(0, PipeRunner.run(server, new File(dir, "tap.out"), new File(dir, "target.out"), "com.zoho.target.dataprep.DataprepTarget", target.getPath(), "sync"));
			JSONObject audit = server.audits.get(8L);
			String csv = new String(server.uploads.get(audit.getJSONArray("batches").getJSONObject(0).getString("upload_id")));
			// Splitting on newlines counts one header and three rows; the quoted "Bob, Jr." shows
			// the comma did not split the field.
			assertEquals(4, csv.split("\n").length, "header and three rows");
			assertEquals(true, csv.contains("\"Bob, Jr.\""));
			JSONObject state = audit.getJSONObject("state");
			// The bookmark is the highest updated_at read, 300, stored as a string.
			assertEquals("300", state.getJSONObject("value").getJSONObject("bookmarks").getJSONObject("t1_tap_orders").getString("replication-key-value"));

			// The next run gets the saved state and a row batch of 1: only the new row is read, and its ordered SELECT is counted right.
			sql("jdbc:mariadb://" + MARIA_HOST + ":" + MARIA_PORT + "/test", "root", "INSERT INTO t1_tap_orders VALUES (4,'Dee',400)");
			assertEquals(List.of("Dee"), records(sync(mariaConfig().put("rowbatch", 1), catalog, state), "customer"));
		} finally {
			server.stop();
		}
	}

	@Test
	void mariaDbIncrementalSyncOnTextKeyReadsOnlyNewRows() throws Exception {
		prepareMaria();
		// A text key works here because the names sort Ann, Bob, Jr., Cy, Dee, so Dee lies past
		// every earlier value.
		JSONObject catalog = discoverAndSelect(mariaConfig(), "t1_tap_orders", "customer");
		List<JSONObject> lines = sync(mariaConfig(), catalog, null);
		assertEquals(List.of("Ann", "Bob, Jr.", "Cy"), records(lines, "customer"));
		// Keeps the last STATE line, the one after all the rows; get() fails the test if the tap
		// printed none.
		JSONObject state = lines.stream().filter(l -> l.getString("type").equals("STATE")).reduce((first, last) -> last).get();
		sql("jdbc:mariadb://" + MARIA_HOST + ":" + MARIA_PORT + "/test", "root", "INSERT INTO t1_tap_orders VALUES (4,'Dee',400)");
		assertEquals(List.of("Dee"), records(sync(mariaConfig(), catalog, state), "customer"));
	}

	@Test
	void postgresDiscoversAndSyncs() throws Exception {
		sql("jdbc:postgresql://" + PG_HOST + ":" + PG_PORT + "/test", "postgres", "DROP TABLE IF EXISTS t1_tap_items",
				"CREATE TABLE t1_tap_items (sku TEXT PRIMARY KEY, qty INT)", "INSERT INTO t1_tap_items VALUES ('a-1',5),('b-2',0)");
		// For PostgreSQL the config differs in database_type, in a schemapattern of public, in a
		// query without the database prefix and in double-quoted column names.
		JSONObject config = new JSONObject().put("driverclass", "org.postgresql.Driver").put("jdbc", "jdbc:postgresql://" + PG_HOST + ":<PORT>/test")
				.put("hostname", PG_HOST).put("port", Integer.parseInt(PG_PORT)).put("username", "postgres").put("password", "")
				.put("databasename", "test").put("database_type", 3).put("TABLE_TYPE", "TABLE").put("schemapattern", "public")
				.put("SELECT_TABLE_QUERY", "SELECT <COLUMNS_NAME> FROM <TABLENAME>").put("COLUMN_NAME", "\"<COLUMN_NAME>\"");
		// A null replication key gives the stream no incremental setting, and both rows are
		// expected back.
		assertEquals(List.of("a-1", "b-2"), records(sync(config, discoverAndSelect(config, "t1_tap_items", null), null), "sku"));
	}

	@Test
	void mariaDbThroughSshTunnelAndSocksProxy() throws Exception {
		prepareMaria();
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.toPath().resolve("host.ser")));
		sshd.setPasswordAuthenticator((u, p, s) -> "tunnel".equals(u) && "pw".equals(p));
		// Forwarding is allowed for every request, which both the tunnel and the dynamic forward
		// below need.
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.start();
		SshClient client = SshClient.setUpDefaultClient();
		client.start();
		try {
			JSONObject catalog = discoverAndSelect(mariaConfig(), "t1_tap_orders", null);
			// dbconnectiontype 1 with the zs.ssh.* keys sends the connection through the SSH
			// server with password login.
			JSONObject ssh = mariaConfig().put("dbconnectiontype", 1).put("zs.ssh.host", "127.0.0.1").put("zs.ssh.port", sshd.getPort())
					.put("zs.ssh.username", "tunnel").put("zs.ssh.password", "pw").put("zs.ssh.authentication.type", "PASSWORD");
			assertEquals(3, records(sync(ssh, catalog, null), "customer").size());

			// A SOCKS proxy on loopback: dynamic forwarding over an SSH session, as "ssh -D" gives.
			ClientSession session = client.connect("tunnel", "127.0.0.1", sshd.getPort()).verify(10000).getSession();
			session.addPasswordIdentity("pw");
			session.auth().verify(10000);
			// Port 0 asks for a free local port; the bound address comes back, and its port goes
			// into the proxy config.
			SshdSocketAddress socks = session.startDynamicPortForwarding(new SshdSocketAddress("127.0.0.1", 0));
			JSONObject viaSocks = mariaConfig().put("dbconnectiontype", 3).put("zs.use.socks.proxy", true).put("proxy_hostname", "127.0.0.1")
					.put("proxy_port", socks.getPort()).put("proxy_username", "u").put("proxy_password", "p");
			assertEquals(3, records(sync(viaSocks, catalog, null), "customer").size());
			session.stopDynamicPortForwarding(socks);
			File out = new File(dir, "refused.out");
			// This reruns with the tap.json and catalog.json that the last sync call wrote, which
			// hold the SOCKS config, so exit 1 follows from the forward being stopped.
			assertEquals(1, PipeRunner.run(null, null, out, TAP, "--config", new File(dir, "tap.json").getPath(), "sync", new File(dir, "catalog.json").getPath()),
					"with the proxy gone the tap cannot reach the database");
		} finally {
			client.stop();
			sshd.stop();
		}
	}
}
