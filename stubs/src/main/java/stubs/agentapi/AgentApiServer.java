// Stand-in for the agent API and upload server (HTTPS on loopback, self-signed certificate for
// localhost). It keeps every request it is sent (and the files in it, under its folder) and
// answers from what it holds:
//   POST /oauth/v2/token                                   -> {"access_token"} (plain sign-in stand-in)
//   /workspace/{portal}/{scope}/agents[/{id}[/config|/update_status|/logs]]
//                                                          -> {"agent":{id,displayname,created_by},"response_status":...}
//        queued task messages go out in response_status as [{"messages":[{"message":...}]}]
//   .../agents/dms_domain (-Ddms.server=host:port of the messaging stand-in), .../agents/{id}/update_task,
//   .../agents/{id}/get_patch_url, GET /patch/{file} (from {folder}/patch), /{scope}/portalsetups/list_portals (-Dportals=a,b)
//   GET .../agents/{id}/update_task                        -> {"tasks":[the task responses it was sent]}
//   .../uploads/import (multipart "filename"), GET .../uploads/{id}, .../datasets/create
//   POST /upload (raw body, header upload-id)              -> header x-uploadid
//   /api/{owner}/{db}/{table}?ZOHO_ACTION=IMPORT (multipart ZOHO_FILE)
//   with -Ddataprep.server=URL, the uploads and every other call go on to stubs.dataprep.DataprepServer
//   (the data-prep calls: batches, source audit logs, agent-task metrics and catalogs) and its answer comes back;
//   without it, or for a patch file it does not hold  -> 404 {"error"}
//   java stubs.agentapi.AgentApiServer [port=8443] [folder=agentapi-data]
// Clients trust it with -Djavax.net.ssl.trustStore=<folder>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
package stubs.agentapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.LocalTls;

public class AgentApiServer {

	private static final Logger LOGGER = Logger.getLogger(AgentApiServer.class.getName());
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final Pattern AGENT = Pattern.compile(".*/agents/(\\d+)(/config|/update_status|/logs|/update_task|/get_patch_url)?$");
	private static final Pattern UPLOAD = Pattern.compile(".*/uploads/(\\d+)$");

	/** One request as it arrived; files holds the saved multipart file parts or raw uploads. */
	public static class Received {
		public final String method;
		public final String path;
		public final Map<String, String> params = new HashMap<>();
		public final Map<String, String> headers = new HashMap<>();
		public final Map<String, File> files = new HashMap<>();
		public byte[] body;

		Received(String method, String path) {
			this.method = method;
			this.path = path;
		}
	}

	private final List<Received> received = new CopyOnWriteArrayList<>();
	private final Queue<String> tasks = new ConcurrentLinkedQueue<>();
	private final Map<String, File> uploads = new ConcurrentHashMap<>();
	private final Map<String, String> names = new ConcurrentHashMap<>();
	private final AtomicLong ids = new AtomicLong(1000);
	private final File folder;
	private final HttpsServer server;

	public AgentApiServer(int port, File folder) throws Exception {
		this.folder = folder;
		folder.mkdirs();
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext(LocalTls.keyStore(new File(folder, "server.p12"), getTrustStore(), "agentapi", PASSWORD), PASSWORD)));
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception {
		AgentApiServer api = new AgentApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
				new File(args.length > 1 ? args[1] : "agentapi-data"));
		api.start();
		LOGGER.info("Agent API stand-in on " + api.getUrl() + ", trust store " + api.getTrustStore());
	}

	public AgentApiServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return "https://localhost:" + server.getAddress().getPort();
	}

	public File getTrustStore() {
		return new File(folder, "truststore.p12");
	}

	/** Makes this JVM's HTTPS clients trust the server. */
	public void trustInThisJvm() throws Exception {
		System.setProperty("javax.net.ssl.trustStore", getTrustStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(Files.newInputStream(getTrustStore().toPath()), PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(ctx);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}

	/** Queues a task message (a RequestList JSON) for the next config or status reply. */
	public void queueTask(String requestList) {
		tasks.add(requestList);
	}

	public List<Received> getReceived() {
		return new ArrayList<>(received);
	}

	/** The requests whose path ends with the given text. */
	public List<Received> getReceived(String pathEnd) {
		List<Received> found = new ArrayList<>();
		for (Received r : received) {
			if (r.path.endsWith(pathEnd)) {
				found.add(r);
			}
		}
		return found;
	}

	/**
	 * No request is checked for an access token or any other credential, so every request gets an
	 * answer whatever it carries. The API this imitates needs a signed-in token.
	 */
	private void handle(HttpExchange ex) throws IOException {
		try {
			Received r = read(ex);
			received.add(r);
			LOGGER.info(r.method + " " + r.path + " " + r.params.keySet());
			answer(ex, r);
		} catch (Exception e) {
			LOGGER.warning("request failed : " + e);
			reply(ex, 500, new JSONObject().put("error", String.valueOf(e)));
		}
	}

	private Received read(HttpExchange ex) throws Exception {
		Received r = new Received(ex.getRequestMethod(), ex.getRequestURI().getPath());
		ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
		r.body = ex.getRequestBody().readAllBytes();
		form(ex.getRequestURI().getRawQuery(), r.params);
		String type = r.headers.getOrDefault("content-type", "");
		if (type.startsWith("multipart/")) {
			MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(r.body, type));
			for (int i = 0; i < multipart.getCount(); i++) {
				BodyPart part = multipart.getBodyPart(i);
				ContentDisposition disposition = new ContentDisposition(part.getHeader("Content-Disposition")[0]);
				String name = disposition.getParameter("name");
				if (disposition.getParameter("filename") != null) {
					r.files.put(name, save(disposition.getParameter("filename"), part.getInputStream().readAllBytes()));
				} else {
					r.params.put(name, new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		} else if (type.startsWith("application/x-www-form-urlencoded")) {
			form(new String(r.body, StandardCharsets.UTF_8), r.params);
		}
		return r;
	}

	private static void form(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private File save(String name, byte[] content) throws IOException {
		File file = new File(folder, ids.incrementAndGet() + "_" + new File(name).getName());
		Files.write(file.toPath(), content);
		return file;
	}

	private void answer(HttpExchange ex, Received r) throws Exception {
		String path = r.path;
		Matcher agent = AGENT.matcher(path);
		Matcher upload = UPLOAD.matcher(path);
		if (path.endsWith("/oauth/v2/token")) {
			// A new access token goes out for any request to this route, without reading any
			// credentials or grant. An OAuth token endpoint checks the grant it is sent before it
			// issues a token.
			reply(ex, 200, new JSONObject().put("access_token", "access-" + ids.incrementAndGet()).put("expires_in", 3600));
		} else if ((path.endsWith("/uploads/import") || upload.matches() && !uploads.containsKey(upload.group(1))) && System.getProperty("dataprep.server") != null) {
			forward(ex, r, System.getProperty("dataprep.server"));
		} else if (path.endsWith("/uploads/import")) {
			String id = String.valueOf(ids.incrementAndGet());
			uploads.put(id, r.files.get("filename"));
			reply(ex, 200, new JSONObject().put("upload", new JSONObject().put("id", id).put("status", 0)));
		} else if (upload.matches()) {
			int status = uploads.containsKey(upload.group(1)) ? 1 : -1;
			reply(ex, 200, new JSONObject().put("upload", new JSONObject().put("id", upload.group(1)).put("status", status)));
		} else if (path.endsWith("/datasets/create")) {
			reply(ex, 200, new JSONObject().put("dataset", new JSONObject().put("id", ids.incrementAndGet())));
		} else if (path.equals("/upload")) {
			String id = String.valueOf(ids.incrementAndGet());
			File file = save(r.headers.getOrDefault("filename", "upload.csv"), r.body);
			r.files.put("body", file);
			uploads.put(id, file);
			ex.getResponseHeaders().add("x-uploadid", id);
			reply(ex, 200, new JSONObject().put("status", "success"));
		} else if (path.endsWith("/agents/dms_domain")) {
			JSONObject dms = new JSONObject().put("primarydc", "local").put("local", System.getProperty("dms.server", "localhost"));
			reply(ex, 200, new JSONObject().put("agent", new JSONObject().put("dms_domain", new JSONArray().put(dms)))
					.put("response_status", new JSONObject().put("status", "success")));
		} else if (path.startsWith("/patch/") && new File(folder, path).isFile()) {
			byte[] zip = Files.readAllBytes(new File(folder, path).toPath());
			ex.sendResponseHeaders(200, zip.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(zip);
			}
		} else if (path.endsWith("/portalsetups/list_portals")) {
			JSONArray portals = new JSONArray();
			for (String portal : System.getProperty("portals", "default").split(",")) {
				portals.put(new JSONObject().put("PORTAL_NAME", portal));
			}
			reply(ex, 200, new JSONObject().put("portalsetting", new JSONObject().put("portal", portals)));
		} else if (path.startsWith("/api/") && "IMPORT".equals(r.params.get("ZOHO_ACTION"))) {
			File file = r.files.get("ZOHO_FILE");
			long rows = file == null ? 0 : Math.max(0, Files.readAllLines(file.toPath()).size() - 1);
			reply(ex, 200, new JSONObject().put("response", new JSONObject().put("uri", path).put("action", "IMPORT")
					.put("result", new JSONObject().put("importSummary", new JSONObject().put("totalRowCount", rows)))));
		} else if (agent.matches() && "/get_patch_url".equals(agent.group(2))) {
			reply(ex, 200, new JSONObject().put("agent", new JSONObject().put("downloadUrl", getUrl() + "/patch/update.zip").toString())
					.put("response_status", new JSONObject().put("status", "success")));
		} else if (agent.matches() && "/update_task".equals(agent.group(2)) && "GET".equals(r.method)) {
			JSONArray results = new JSONArray();
			for (Received sent : getReceived(path)) {
				if (sent.params.containsKey("input_data")) {
					results.put(new JSONObject(new JSONObject(sent.params.get("input_data")).getString("result")));
				}
			}
			reply(ex, 200, new JSONObject().put("tasks", results));
		} else if (agent.matches() && "/update_task".equals(agent.group(2))) {
			reply(ex, 200, new JSONObject().put("response_status", new JSONObject().put("status", "success")));
		} else if (agent.matches() || path.endsWith("/agents")) {
			String id = agent.matches() ? agent.group(1) : String.valueOf(ids.incrementAndGet());
			if (!agent.matches() && r.params.containsKey("input_data")) {
				names.put(id, new JSONObject(r.params.get("input_data")).getJSONObject("agent").optString("displayname", "agent-" + id));
			}
			reply(ex, 200, agentReply(id, "POST".equals(r.method)));
		} else if (System.getProperty("dataprep.server") != null && !path.startsWith("/patch/")) {
			forward(ex, r, System.getProperty("dataprep.server"));
		} else {
			reply(ex, 404, new JSONObject().put("error", "no such resource: " + r.method + " " + path));
		}
	}

	/**
	 * With -Ddataprep.server=URL, the uploads and the calls this server has no route for go on to
	 * that stand-in, whose answer (an error too) comes back.
	 */
	private static void forward(HttpExchange ex, Received r, String base) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		HttpURLConnection conn = (HttpURLConnection) new URL(base + r.path + (query == null ? "" : "?" + query)).openConnection();
		conn.setRequestMethod(r.method);
		r.headers.forEach((name, value) -> {
			if (!"host".equals(name) && !"content-length".equals(name)) {
				conn.setRequestProperty(name, value);
			}
		});
		if (r.body.length > 0) {
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(r.body);
			}
		}
		int status = conn.getResponseCode();
		byte[] answer = (status < 400 ? conn.getInputStream() : conn.getErrorStream()).readAllBytes();
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(status, answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}

	/** Queued tasks go out only with POST replies; the agent ignores the body of its PUT. */
	private JSONObject agentReply(String id, boolean withTasks) {
		JSONObject reply = new JSONObject().put("agent", new JSONObject().put("id", Long.parseLong(id)).put("displayname", names.getOrDefault(id, "agent-" + id))
				.put("created_by", new JSONObject().put("zuid", 1).put("email_id", "user@localhost")));
		JSONArray messages = new JSONArray();
		// Task messages (RequestList JSON files) dropped into {folder}/tasks go out too, once.
		File[] dropped = withTasks ? new File(folder, "tasks").listFiles((dir, name) -> name.endsWith(".json")) : null;
		for (File file : dropped == null ? new File[0] : dropped) {
			try {
				tasks.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				Files.delete(file.toPath());
			} catch (IOException e) {
				LOGGER.warning("task file " + file + " not read : " + e);
			}
		}
		for (String task = withTasks ? tasks.poll() : null; task != null; task = tasks.poll()) {
			messages.put(new JSONObject().put("message", task));
		}
		reply.put("response_status", messages.isEmpty() ? new JSONObject().put("status", "success")
				: new JSONArray().put(new JSONObject().put("messages", messages)));
		return reply;
	}

	private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
