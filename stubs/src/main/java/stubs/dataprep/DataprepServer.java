// Stand-in for the data-prep server: an HTTPS server on loopback with a self-signed certificate,
// serving the calls DataprepRestClient makes for the data-prep and catalog targets and keeping what
// it is sent in memory, and the agent's data-prep calls (batches, source audit logs, agent-task
// metrics and connection catalogs). GET datasourceaudits/{id}, connectioncatalogaudits/{id} and
// agenttasks/{id} show what it holds.
// Start: java stubs.dataprep.DataprepServer [port] [dir]; clients trust dir/trust.p12 (password "changeit").
package stubs.dataprep;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.LocalTls;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class DataprepServer {

	public static final String PASSWORD = "changeit";

	/** Answers one request: the matched path groups, the query/body input_data (or null), the exchange. */
	public interface Route {
		Object answer(Matcher path, JSONObject inputData, HttpExchange exchange, byte[] body) throws Exception;
	}

	private final HttpsServer server;
	private final File trustStore;
	private final List<Object[]> routes = new ArrayList<>();
	private final AtomicLong ids = new AtomicLong(1000);

	/** Uploaded files by upload id. */
	public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
	/** The status a held upload is reported with (1: done). */
	public volatile int uploadStatus = 1;
	/** Data-source audits by id: {"id", "batches":[{id, upload_id, rawdataset, index, is_last_batch}], "state", "rawdatasets"}. */
	public final Map<Long, JSONObject> audits = new ConcurrentHashMap<>();
	/** Data-source batches by id (the same objects as in the audits). */
	public final Map<Long, JSONObject> batches = new ConcurrentHashMap<>();
	/** Connection-catalog audits by id: {"id", "catalogs":[upload ids]}. */
	public final Map<Long, JSONObject> catalogAudits = new ConcurrentHashMap<>();
	/** Agent tasks by id: {"id", "metricsfile":[input_data], "connectioncatalog":[input_data]}. */
	public final Map<Long, JSONObject> agentTasks = new ConcurrentHashMap<>();

	public DataprepServer(int port, File dir) throws Exception {
		trustStore = new File(dir, "trust.p12");
		SSLContext ssl = LocalTls.serverContext(LocalTls.keyStore(new File(dir, "server.p12"), trustStore, "server", PASSWORD.toCharArray()),
				PASSWORD.toCharArray());
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		addDataprepRoutes();
	}

	/** Adds a route; the path pattern is matched against the request path after ".../dataprepapi/" or "/workspace/{portal}/{scope}/" (or the whole path when both are absent). */
	public void route(String method, String pathRegex, Route route) {
		routes.add(new Object[] { method, Pattern.compile(pathRegex), route });
	}

	public long nextId() {
		return ids.incrementAndGet();
	}

	private JSONObject audit(long id) {
		return audits.computeIfAbsent(id, k -> new JSONObject().put("id", k).put("batches", new JSONArray()).put("rawdatasets", new JSONArray()));
	}

	private void addDataprepRoutes() {
		route("POST", "uploads/import", (m, in, ex, body) -> {
			String id = String.valueOf(nextId());
			uploads.put(id, multipartFile(ex.getRequestHeaders().getFirst("Content-Type"), body));
			return new JSONObject().put("upload", new JSONObject().put("id", id));
		});
		route("GET", "uploads/(\\d+)", (m, in, ex, body) -> uploads.containsKey(m.group(1))
				? new JSONObject().put("upload", new JSONObject().put("id", m.group(1)).put("status", uploadStatus)) : null);
		route("POST", "datasourceaudits/(\\d+)/add_batch", (m, in, ex, body) -> {
			long id = nextId();
			JSONObject batch = new JSONObject(in.toString()).put("id", id);
			batches.put(id, batch);
			JSONObject audit = audit(Long.parseLong(m.group(1)));
			synchronized (audit) {
				audit.getJSONArray("batches").put(batch);
			}
			return new JSONObject().put("datasourcebatch", batch);
		});
		route("PUT", "datasourcebatchs/(\\d+)", (m, in, ex, body) -> {
			JSONObject batch = batches.get(Long.parseLong(m.group(1)));
			if (batch == null) {
				return null;
			}
			in.optJSONObject("datasourcebatch", new JSONObject()).toMap().forEach(batch::put);
			return new JSONObject().put("datasourcebatch", batch);
		});
		route("POST", "datasourceaudits/(\\d+)/add_state", (m, in, ex, body) -> {
			// The client escapes the state JSON once more before sending it.
			String state = in.getString("state");
			JSONObject parsed = new JSONObject(state.startsWith("{\\") ? org.apache.commons.text.StringEscapeUtils.unescapeJson(state) : state);
			audit(Long.parseLong(m.group(1))).put("state", parsed);
			return new JSONObject().put("datasourceaudit", new JSONObject().put("id", m.group(1)));
		});
		route("POST", "datasourceaudits/(\\d+)/add_source_audit_log", (m, in, ex, body) -> {
			audit(Long.parseLong(m.group(1))).put("source_audit_log", in.get("log"));
			return new JSONObject().put("datasourceaudit", new JSONObject().put("id", m.group(1)));
		});
		route("POST", "agenttasks/(\\d+)/add(metricsfile|connectioncatalog)", (m, in, ex, body) -> {
			JSONObject task = agentTasks.computeIfAbsent(Long.parseLong(m.group(1)), k -> new JSONObject().put("id", k));
			synchronized (task) {
				task.append(m.group(2), in);
			}
			return new JSONObject().put("agenttask", new JSONObject().put("id", task.get("id")));
		});
		route("GET", "agenttasks/(\\d+)", (m, in, ex, body) -> agentTasks.containsKey(Long.parseLong(m.group(1)))
				? new JSONObject().put("agenttask", agentTasks.get(Long.parseLong(m.group(1)))) : null);
		route("POST", "datasourceaudits/(\\d+)/create_rawdataset", (m, in, ex, body) -> {
			JSONObject rawdataset = new JSONObject(in.toString()).put("id", nextId());
			audit(Long.parseLong(m.group(1))).getJSONArray("rawdatasets").put(rawdataset);
			return new JSONObject().put("rawdatasets", new JSONArray().put(rawdataset));
		});
		route("PUT", "datasourceaudits/(\\d+)", (m, in, ex, body) -> {
			JSONObject audit = audit(Long.parseLong(m.group(1)));
			in.optJSONObject("datasourceaudit", new JSONObject()).toMap().forEach(audit::put);
			return new JSONObject().put("datasourceaudit", audit);
		});
		route("GET", "datasourceaudits/(\\d+)", (m, in, ex, body) -> {
			JSONObject audit = audits.get(Long.parseLong(m.group(1)));
			if (audit == null) {
				return null;
			}
			JSONObject shown = new JSONObject(audit.toString());
			for (Object batch : shown.getJSONArray("batches")) {
				byte[] data = uploads.get(((JSONObject) batch).optString("upload_id"));
				((JSONObject) batch).put("data", data == null ? null : new String(data, StandardCharsets.UTF_8));
			}
			return new JSONObject().put("datasourceaudit", shown);
		});
		route("POST", "connectioncatalogaudits/(\\d+)/add_catalog", (m, in, ex, body) -> {
			JSONObject audit = catalogAudits.computeIfAbsent(Long.parseLong(m.group(1)), k -> new JSONObject().put("id", k).put("catalogs", new JSONArray()));
			audit.getJSONArray("catalogs").put(in.getString("upload_id"));
			return new JSONObject().put("connectioncatalogaudit", new JSONObject().put("id", m.group(1)));
		});
		route("GET", "connectioncatalogaudits/(\\d+)", (m, in, ex, body) -> {
			JSONObject audit = catalogAudits.get(Long.parseLong(m.group(1)));
			if (audit == null) {
				return null;
			}
			JSONArray catalogs = new JSONArray();
			for (Object id : audit.getJSONArray("catalogs")) {
				catalogs.put(new String(uploads.get(id.toString()), StandardCharsets.UTF_8));
			}
			return new JSONObject().put("connectioncatalogaudit", new JSONObject().put("id", audit.get("id")).put("catalogs", catalogs));
		});
	}

	/** The content of the first file part of a multipart/form-data body. */
	static byte[] multipartFile(String contentType, byte[] body) {
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd > 0 && part.substring(0, headEnd).contains("filename=")) {
				String content = part.substring(headEnd + 4);
				content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
				return content.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return new byte[0];
	}

	/** input_data from the query string or the form body; the clients send the body JSON without form encoding. */
	private static JSONObject inputData(String query, byte[] body) {
		for (String source : new String[] { query, new String(body, StandardCharsets.UTF_8) }) {
			if (source != null && source.startsWith("input_data=")) {
				String value = source.substring("input_data=".length());
				try {
					return new JSONObject(value);
				} catch (Exception e) {
					return new JSONObject(URLDecoder.decode(value, StandardCharsets.UTF_8));
				}
			}
		}
		return new JSONObject();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			int api = path.indexOf("/dataprepapi/");
			String local = api >= 0 ? path.substring(api + "/dataprepapi/".length()) : path.replaceFirst("^/(workspace/[^/]+/[^/]+/)?", "");
			int status = 404;
			String reply = new JSONObject().put("error", "no such resource").toString();
			for (Object[] r : routes) {
				Matcher m = ((Pattern) r[1]).matcher(local);
				if (r[0].equals(ex.getRequestMethod()) && m.matches()) {
					Object answer = ((Route) r[2]).answer(m, inputData(ex.getRequestURI().getRawQuery(), body), ex, body);
					if (answer != null) {
						status = 200;
						reply = answer.toString();
					}
					break;
				}
			}
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			ex.sendResponseHeaders(status, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			byte[] out = new JSONObject().put("error", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, out.length);
			ex.getResponseBody().write(out);
		} finally {
			ex.close();
		}
	}

	public DataprepServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl() {
		return "https://127.0.0.1:" + getPort();
	}

	public File getTrustStore() {
		return trustStore;
	}

	public static void main(String[] args) throws Exception {
		DataprepServer server = new DataprepServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
				new File(args.length > 1 ? args[1] : "dataprep-standin")).start();
		System.out.println("data-prep stand-in at " + server.getUrl() + " ; trust store " + server.getTrustStore().getAbsolutePath() + " (password " + PASSWORD + ")");
	}
}
