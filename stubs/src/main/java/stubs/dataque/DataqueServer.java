// Stand-in for the event-queue (dataque) HTTP server the grid's data-change events go to. It keeps
// every produced event in memory, numbered per login and topic, and marks events acknowledged:
//   POST /{sharedBy}/produceEvent/{topic}                 body = event JSON -> {"ackOffset":n}
//   POST /{sharedBy}/ackEvent/{topic}/{offset}             -> {"ackOffset":n,"acked":true|false}
//   POST /{sharedBy}/consumeEvent/{topic}/{records}/{last} -> {"events":[{"offset","acked","event"}...]}
//        (events after offset {last}, at most {records}; "null" = from the start)
//   java stubs.dataque.DataqueServer [port=8765]; the grid reaches it with dataque.server.domain=http://127.0.0.1:8765
package stubs.dataque;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataqueServer {

	private static final Logger LOGGER = Logger.getLogger(DataqueServer.class.getName());

	/** one stored event; its offset is its index in the topic's list */
	public static class Event {
		public final JSONObject body;
		public volatile boolean acked;

		Event(JSONObject body) {
			this.body = body;
		}
	}

	private final Map<String, List<Event>> topics = new ConcurrentHashMap<>();
	private final HttpServer server;

	public DataqueServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		LOGGER.info("dataque stand-in on port " + server.getAddress().getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** events of a login and topic, in produce order */
	public List<Event> events(String sharedBy, String topic) {
		return topics.computeIfAbsent(sharedBy + "/" + topic, k -> new CopyOnWriteArrayList<>());
	}

	private void handle(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().substring(1).split("/");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		LOGGER.info(ex.getRequestMethod() + " " + ex.getRequestURI());
		JSONObject res = new JSONObject();
		int code = 200;
		try {
			List<Event> list = events(p[0], p[2]);
			switch (p[1]) {
			case "produceEvent":
				synchronized (list) {
					list.add(new Event(new JSONObject(body)));
					res.put("ackOffset", list.size() - 1);
				}
				break;
			case "ackEvent":
				int offset = Integer.parseInt(p[3]);
				boolean known = offset >= 0 && offset < list.size();
				if (known) {
					list.get(offset).acked = true;
				}
				res.put("ackOffset", offset).put("acked", known);
				break;
			case "consumeEvent":
				int records = Integer.parseInt(p[3]);
				int from = "null".equals(p[4]) ? 0 : Integer.parseInt(p[4]) + 1;
				JSONArray out = new JSONArray();
				for (int i = from; i < list.size() && out.length() < records; i++) {
					out.put(new JSONObject().put("offset", i).put("acked", list.get(i).acked).put("event", list.get(i).body));
				}
				res.put("events", out);
				break;
			default:
				code = 404;
				res.put("error", "unknown operation " + p[1]);
			}
		} catch (RuntimeException e) {
			code = 400;
			res.put("error", String.valueOf(e));
		}
		byte[] b = res.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	public static void main(String[] args) throws Exception {
		new DataqueServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
	}
}
