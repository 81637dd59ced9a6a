package com.calvodex.eum.agent.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.calvodex.eum.agent.util.ServerAgentUtil;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.agentapi.AgentApiServer;
import stubs.push.MessagingServer;

/**
 * The agent as installed: first-run setup, silent sign-in and the Starter, each its own process
 * in a copy of 002_com/home, against the agent API and messaging stand-ins.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentServiceTest {

	/**
	 * Used by the test to create the table and, inside task credentials, by the agent, so both
	 * reach the same database; the host comes from the mariadb.host system property.
	 */
	static final String MARIADB = "jdbc:mariadb://" + System.getProperty("mariadb.host", "127.0.0.1:3306") + "/test?nullDatabaseMeansCurrent=true";

	/**
	 * Static, so one directory is shared by setup, every test and the teardown.
	 */
	@TempDir
	static Path dir;
	static File home;
	static AgentApiServer api;
	static MessagingServer push;
	static Process agent;
	static String trust;

	@BeforeAll
	static void startAgent() throws Exception {
		api = new AgentApiServer(0, dir.resolve("api").toFile()).start();
		trust = api.getTrustStore().getPath();
		System.setProperty("stub.keystore", dir.resolve("push.p12").toString());
		System.setProperty("stub.truststore", trust);
		push = MessagingServer.start(0, 0);
		System.setProperty("dms.server", "localhost:" + push.getPort());
		home = dir.resolve("home").toFile();
		FileUtils.copyDirectory(new File("002_com/home"), home);
		File props = new File(home, "conf/databridge.properties");
		Files.writeString(props.toPath(), Files.readString(props.toPath()).replace("https://localhost:8443", api.getUrl())
				.replace("http://127.0.0.1:8768", api.getUrl()));
		File keys = new File(home, "conf/agent_key.conf");
		// The status interval drops from 60 to 5 so that update_status arrives well within
		// waitFor's limit of 120 × 500 ms = 60 s.
		Files.writeString(keys.toPath(), Files.readString(keys.toPath()).replace("STATUSUPDATETIME=60", "STATUSUPDATETIME=5"));
		// The table is dropped and created again on every run, so GetTablesTask finds
		// bridge_orders in an otherwise known state.
		try (Connection conn = DriverManager.getConnection(MARIADB, "root", null); Statement st = conn.createStatement()) {
			st.execute("drop table if exists bridge_orders");
			st.execute("create table bridge_orders (id int primary key, item varchar(40))");
		}
		// Each setup step must exit with 0 before the next begins; Starter is not waited for
		// because it keeps running.
		assertEquals(0, java("com.zoho.zr.agent.startup.PostInstallationHandler").waitFor());
		assertEquals(0, java("com.zoho.zr.agent.communication.SilentInstallationStartUp", "csez", "1000.refresh", "acme").waitFor());
		agent = java("com.calvodex.eum.agent.startup.Starter");
		// Queued once registered, the task goes out in the reply to the config (or a status) request.
		waitFor(() -> !api.getReceived("/workspace/acme/dataprep/agents").isEmpty());
		// Request id 1 carries task id 71; the first test expects its result as the first
		// update_task.
		api.queueTask(request("ZRAGENTTASK", 1, task("com.zoho.agent.datasource.sql.task.GetTablesTask", 71)));
	}

	@AfterAll
	static void stop() throws Exception {
		// The process named in logs/agent.pid is stopped as well as Starter, because after the
		// upgrade in test 3 that pid differs from the original one; ifPresent skips a process that
		// has already exited.
		ProcessHandle.of(Long.parseLong(Files.readString(home.toPath().resolve("logs/agent.pid")).trim())).ifPresent(ProcessHandle::destroy);
		agent.destroy();
		push.stopAll();
		api.stop();
	}

	@Test
	@Order(1)
	void registersFetchesConfigReportsStatusAndRunsTaskFromConfigReply() throws Exception {
		waitFor(() -> !api.getReceived("/update_task").isEmpty());
		AgentApiServer.Received register = api.getReceived("/workspace/acme/dataprep/agents").get(0);
		assertEquals("POST", register.method);
		// The registration must be a POST whose agent object in input_data has status 1.
		assertEquals(1, new JSONObject(register.params.get("input_data")).getJSONObject("agent").getInt("status"));
		// Splitting on "/" gives an empty first element, so index 5 is the fifth path segment of
		// the first config request; it is used as the agent id to find that agent's status update.
		String id = api.getReceived("/config").get(0).path.split("/")[5];
		waitFor(() -> !api.getReceived("/agents/" + id + "/update_status").isEmpty());
		// result is a JSON string inside the input_data JSON, so it is parsed twice; key "S" must
		// be SUCCESS and key "R" must mention the table.
		JSONObject result = new JSONObject(new JSONObject(api.getReceived("/update_task").get(0).params.get("input_data")).getString("result"));
		assertEquals("SUCCESS", result.getString("S"));
		assertTrue(result.getJSONObject("R").toString().contains("bridge_orders"), result.toString());
	}

	@Test
	@Order(2)
	void runsTaskPushedByMessagingServer() throws Exception {
		waitFor(() -> log().getJSONArray("connections").length() > 0);
		String seq = post("/push", request("TESTWMS", 2, task("com.zoho.agent.system.task.AgentSystemTask", 72)));
		// Waits for more than one update_task, because the first one came from the task in test 1.
		waitFor(() -> api.getReceived("/update_task").size() > 1);
		assertTrue(log().getJSONArray("acks").toList().contains(seq));
		JSONObject result = new JSONObject(new JSONObject(api.getReceived("/update_task").get(1).params.get("input_data")).getString("result"));
		assertEquals("SUCCESS", result.getJSONObject("R").getString("TESTWMS"));
	}

	@Test
	@Order(3)
	void uploadsLogsAndUpgradesFromServedZip() throws Exception {
		// DOWNLOAD_LOGS has no MSG; the zip is read from the "filename" form field of the first
		// upload.
		post("/push", request("DOWNLOAD_LOGS", 3, null));
		waitFor(() -> !api.getReceived("/logs").isEmpty());
		File zip = api.getReceived("/uploads/import").get(0).files.get("filename");
		try (ZipFile logs = new ZipFile(zip)) {
			assertTrue(logs.stream().anyMatch(e -> e.getName().startsWith("logs/agent")));
		}

		File patch = new File(api.getTrustStore().getParentFile(), "patch/update.zip");
		patch.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(patch.toPath()))) {
			out.putNextEntry(new ZipEntry("conf/upgrade.txt"));
			out.write("version=2".getBytes());
		}
		String pid = Files.readString(home.toPath().resolve("logs/agent.pid")).trim();
		// A config request beyond this count marks the restarted agent; then the file from the zip
		// must exist and the pid must have changed.
		int configs = api.getReceived("/config").size();
		post("/push", request("INITIATE_AGENT_UPGRADE", 4, null));
		waitFor(() -> api.getReceived("/config").size() > configs);
		assertEquals("version=2", Files.readString(home.toPath().resolve("conf/upgrade.txt")));
		assertNotEquals(pid, Files.readString(home.toPath().resolve("logs/agent.pid")).trim());
	}

	@Test
	@Order(4)
	void keepsRunningWhenUpgradeDownloadFails() throws Exception {
		File patch = new File(api.getTrustStore().getParentFile(), "patch/update.zip");
		// With the zip removed, the next upgrade download fails.
		Files.deleteIfExists(patch.toPath());
		String pid = Files.readString(home.toPath().resolve("logs/agent.pid")).trim();
		int downloads = api.getReceived("/patch/update.zip").size();
		for (int i = 0; i < 120 && post("/push", request("INITIATE_AGENT_UPGRADE", 5, null)).startsWith("no agent"); i++) {
			Thread.sleep(500);
		}
		waitFor(() -> api.getReceived("/patch/update.zip").size() > downloads);
		// After a 5-second grace, the same pid must still be alive and still be in the pid file.
		Thread.sleep(5000);
		assertTrue(ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false));
		assertEquals(pid, Files.readString(home.toPath().resolve("logs/agent.pid")).trim());
	}

	@Test
	@Order(5)
	void keepsBackslashesOfStoredSettings() throws Exception {
		String file = dir.resolve("settings.config").toString();
		Properties settings = new Properties();
		// The Java literal is CORP\alice, with a single backslash, which must survive the
		// encrypted round trip unchanged.
		settings.setProperty("PROXY_USERNAME", "CORP\\alice");
		ServerAgentUtil.encryptProperties(file, settings);
		assertEquals("CORP\\alice", ServerAgentUtil.decryptProperties(file).getProperty("PROXY_USERNAME"));
	}

	static String request(String type, int requestId, JSONObject task) {
		// The request id is sent as a string, and MSG holds the task as a JSON string, not as a
		// nested object.
		JSONObject request = new JSONObject().put("REQUEST_TYPE", type).put("AGENT_REQUEST_ID", String.valueOf(requestId));
		if (task != null) {
			request.put("MSG", task.toString());
		}
		return new JSONObject().put("RequestList", new JSONArray().put(request)).toString();
	}

	static JSONObject task(String taskClass, long taskId) {
		// The credential uses the same MARIADB URL, the root user and database test as the setup.
		JSONObject credential = new JSONObject().put("dcn", "org.mariadb.jdbc.Driver").put("jdbc", MARIADB).put("dbpu", "root")
				.put("mfs", "100").put("unt", "false").put("dbd", "mariadb").put("DB_NAME", "test");
		JSONObject dataSource = new JSONObject().put("CONNECTIONID", "7").put("SQL_CREDENTIAL", credential)
				.put("DSINK_CREDENTIAL", new JSONObject()).put("dbmodules", new JSONArray());
		return new JSONObject().put("I", taskId).put("T", taskClass).put("AGENT_ID", 1001).put("ZUID", "1").put("DS_CREDENTIAL", dataSource);
	}

	static Process java(String main, String... args) throws Exception {
		List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Deum.home=./",
				"-Djavax.net.ssl.trustStore=" + trust, "-Djavax.net.ssl.trustStorePassword=changeit",
				"-cp", System.getProperty("java.class.path"), main));
		cmd.addAll(List.of(args));
		// stdout and stderr of each child go together to <main>.out in the temp directory.
		return new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).redirectOutput(new File(dir.toFile(), main + ".out")).start();
	}

	static String post(String path, String body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + push.getControlPort() + path))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	static JSONObject log() {
		try {
			return new JSONObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + push.getControlPort() + "/log"))
					.build(), HttpResponse.BodyHandlers.ofString()).body());
		} catch (Exception e) {
			// Rethrown unchecked so that log() can be called inside BooleanSupplier lambdas.
			throw new IllegalStateException(e);
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 120 times, 500 ms apart (about 60 s), and the final assertTrue reports
		// "timed out" if the condition still fails.
		for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
			Thread.sleep(500);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}
}
