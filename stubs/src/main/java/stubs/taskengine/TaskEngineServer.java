// Stand-in for the task-engine server that the grid's scheduler client (com.zoho.scheduler
// HandShake, HTTPRequestInvoker, Client) talks to. It answers the plain-HTTP admin calls to
// /AdminServlet (parameters as request headers, reply as a JSON body, failures as an "excp"
// header) and keeps the services, categories, queues and public keys it hands out in memory.
// It accepts the client's TCP session (2-byte length framed properties in, lines ended by an "EOF"
// line out) and sends keep-alives; it triggers no jobs and has no /ScheduleServlet.
//   java stubs.taskengine.TaskEngineServer [httpPort=8931] [socketPort=8932]
// The grid reaches it with sg-lvs-ip=127.0.0.1:HTTPPORT (production=true, taskengine.enable.ssl
// left false).
package stubs.taskengine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskEngineServer {

	private static final Logger LOGGER = Logger.getLogger(TaskEngineServer.class.getName());
	/** Key of QUEUE_NAME in a marshalled queue: column 2 of QueueDetails, type STRING (3). */
	private static final String QUEUE_NAME_KEY = "23";

	private final AtomicLong ids = new AtomicLong(1000);
	private final Map<String, String> services = new ConcurrentHashMap<>();        // name -> id
	private final Map<String, String> publicKeys = new ConcurrentHashMap<>();      // service id -> key
	private final Map<String, String> categories = new ConcurrentHashMap<>();      // service id/name -> id
	private final Map<String, String> categoryNames = new ConcurrentHashMap<>();   // id -> name
	private final Map<String, String> categoryServices = new ConcurrentHashMap<>();// id -> service id
	private final Map<String, String> queues = new ConcurrentHashMap<>();          // service id/name -> id
	private final Map<String, String> queueNames = new ConcurrentHashMap<>();      // id -> name
	private final Map<String, String> queueServices = new ConcurrentHashMap<>();   // id -> service id
	private final String host = "127.0.0.1";
	private final int httpPort;
	private final int socketPort;

	public TaskEngineServer(int httpPort, int socketPort) {
		this.httpPort = httpPort;
		this.socketPort = socketPort;
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8931;
		int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8932;
		new TaskEngineServer(httpPort, socketPort).start();
	}

	public void start() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
		http.createContext("/AdminServlet", this::admin);
		http.start();
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, socketPort));
		LOGGER.info("task engine stand-in: http " + host + ":" + httpPort + ", sessions " + host + ":" + socketPort);
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread session = new Thread(() -> session(socket), "te-session");
					session.setDaemon(true);
					session.start();
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "accept failed", e);
					return;
				}
			}
		}, "te-accept");
		acceptor.start();
	}

	private void admin(HttpExchange ex) {
		JSONObject reply = new JSONObject();
		String excp = null;
		try {
			String opr = param(ex, "opr");
			LOGGER.info("admin " + opr + " " + ex.getRequestHeaders().getFirst("te-service-name"));
			if (opr == null) {
				excp = "opr is missing";
			} else {
				excp = answer(ex, opr, reply);
			}
		} catch (Exception e) {
			excp = String.valueOf(e.getMessage());
		}
		try {
			if (excp != null) {
				ex.getResponseHeaders().add("excp", excp);
			} else {
				reply.put("status", "success");
			}
			byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "reply failed", e);
		}
	}

	/** Fills reply for one operation; returns the failure message, or null on success. */
	private String answer(HttpExchange ex, String opr, JSONObject reply) {
		switch (opr) {
			case "add-service": {
				String name = param(ex, "servicename");
				String id = services.computeIfAbsent(name, n -> nextId());
				String key = param(ex, "public-key");
				if (key != null) {
					publicKeys.put(id, key);
				}
				reply.put("service-id", id);
				return null;
			}
			case "get-service-id": {
				String id = services.get(param(ex, "serviceName"));
				if (id != null) {
					reply.put("service-id", id);
				}
				return null;
			}
			case "update-serviceName": {
				String id = param(ex, "service-id");
				services.values().remove(id);
				services.put(param(ex, "service-name"), id);
				return null;
			}
			case "add-public-key": {
				String id = param(ex, "service-id");
				if (!services.containsValue(id)) {
					return "service " + id + " is unknown";
				}
				publicKeys.put(id, param(ex, "public-key"));
				return null;
			}
			case "add-category": {
				String service = param(ex, "serviceid");
				String name = param(ex, "category-name");
				String id = categories.computeIfAbsent(service + "/" + name, k -> nextId());
				categoryNames.put(id, name);
				categoryServices.put(id, service);
				reply.put("category-id", id);
				return null;
			}
			case "update-category": {
				String id = param(ex, "category-id");
				String old = categoryNames.get(id);
				if (old == null) {
					return "category " + id + " is unknown";
				}
				String service = categoryServices.get(id);
				categories.remove(service + "/" + old);
				categories.put(service + "/" + param(ex, "category-name"), id);
				categoryNames.put(id, param(ex, "category-name"));
				return null;
			}
			case "delete-category": {
				String id = param(ex, "category_id");
				String name = categoryNames.remove(id);
				if (name != null) {
					categories.remove(categoryServices.remove(id) + "/" + name);
				}
				return null;
			}
			case "get-category-list": {
				String service = param(ex, "service-id");
				StringBuilder list = new StringBuilder();
				for (Map.Entry<String, String> e : categoryServices.entrySet()) {
					if (e.getValue().equals(service)) {
						list.append(list.length() == 0 ? "" : ",").append(e.getKey());
					}
				}
				reply.put("category-list", list.length() == 0 ? "0" : list.toString());
				return null;
			}
			case "get-ip-port-of-category": {
				if (!categoryNames.containsKey(param(ex, "category"))) {
					return "category " + param(ex, "category") + " is unknown";
				}
				reply.put("ip", host);
				reply.put("port", String.valueOf(socketPort));
				return null;
			}
			case "add-queue": {
				String service = param(ex, "service-id");
				String category = param(ex, "categoryid");
				if (!categoryNames.containsKey(category)) {
					return "category " + category + " is unknown";
				}
				String name = new JSONObject(param(ex, "queue")).getString(QUEUE_NAME_KEY);
				String id = queues.computeIfAbsent(service + "/" + name, k -> nextId());
				queueNames.put(id, name);
				queueServices.put(id, service);
				return null;
			}
			case "get-queueid-of-queue": {
				String id = queues.get(param(ex, "service-id") + "/" + param(ex, "queue"));
				if (id == null) {
					return "queue " + param(ex, "queue") + " is unknown";
				}
				reply.put("queue-id", id);
				return null;
			}
			case "get-queue-for-queueid": {
				String name = queueNames.get(param(ex, "queueid"));
				if (name == null) {
					return "queue " + param(ex, "queueid") + " is unknown";
				}
				reply.put("queue", name);
				return null;
			}
			case "get-ip-port-of-queue": {
				if (!queueNames.containsKey(param(ex, "queue"))) {
					return "queue " + param(ex, "queue") + " is unknown";
				}
				reply.put("ip", host);
				reply.put("port", String.valueOf(httpPort));
				return null;
			}
			case "get-queueids-for-service": {
				String service = param(ex, "service-id");
				JSONArray list = new JSONArray();
				for (Map.Entry<String, String> e : queueServices.entrySet()) {
					if (e.getValue().equals(service)) {
						list.put(Long.valueOf(e.getKey()));
					}
				}
				reply.put("queue-list", list);
				return null;
			}
			default:
				return "unknown operation " + opr;
		}
	}

	/** Reads the registration and every later message of one client session; sends it keep-alives. */
	private void session(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			Properties registration = read(in);
			LOGGER.info("session " + registration);
			if (registration.containsKey("clienthello")) {
				write(out, "error", "encrypted sessions are not served here");
				return;
			}
			// The client drops a session that stays silent past its read timeout (15 minutes), and
			// acks each keep-alive it reads; so one is sent every 5 minutes and acks are not answered.
			Thread keepAlive = new Thread(() -> {
				try {
					while (!s.isClosed()) {
						Thread.sleep(5 * 60 * 1000L);
						write(out, "1", "1");
					}
				} catch (Exception e) {
					LOGGER.log(Level.FINE, "keep-alive stopped", e);
				}
			}, "te-keepalive");
			keepAlive.setDaemon(true);
			keepAlive.start();
			while (true) {
				Properties message = read(in);
				if (!"1".equals(message.getProperty("1"))) {
					LOGGER.info("session message " + message);
				}
			}
		} catch (EOFException e) {
			LOGGER.info("session closed");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "session ended", e);
		}
	}

	private static Properties read(DataInputStream in) throws Exception {
		int length = in.readUnsignedShort();
		byte[] data = new byte[length];
		in.readFully(data);
		Properties props = new Properties();
		props.load(new StringReader(new String(data, StandardCharsets.UTF_8)));
		return props;
	}

	private static void write(OutputStream out, String key, String value) throws Exception {
		Properties props = new Properties();
		props.setProperty(key, value);
		StringWriter writer = new StringWriter();
		props.store(writer, null);
		out.write((writer.toString() + "EOF\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static String param(HttpExchange ex, String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	private String nextId() {
		return String.valueOf(ids.incrementAndGet());
	}
}
