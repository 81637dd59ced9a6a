// Stand-in for the server-push messaging server (wss://HOST/wsconnect) that the agent's
// DMSClient connects to. It opens a session for each agent, pushes task messages handed to it on
// its control port, and keeps the acks and data the agents send back, in memory.
//   java stubs.push.MessagingServer [wssPort=8766] [controlPort=8767]
//   POST http://127.0.0.1:8767/push[?zuid=AGENTUID]  body: {"RequestList":[{...}]}  -> seq
//   GET  http://127.0.0.1:8767/log   -> {"connections":[..],"acks":[..],"received":[..]}
// TLS key: -Dstub.keystore (PKCS12, password -Dstub.keystore.password, default changeit); made
// for localhost/127.0.0.1 when missing (stubs.LocalTls). Agents trust it as their trust store, or
// -Dstub.truststore=FILE adds its certificate to that PKCS12 trust store (password changeit).
package stubs.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.LocalTls;

public class MessagingServer extends WebSocketServer {

	private static final Logger LOGGER = Logger.getLogger(MessagingServer.class.getName());

	private final Map<WebSocket, String> agents = new ConcurrentHashMap<>();
	private final AtomicInteger seq = new AtomicInteger();
	private final JSONArray connections = new JSONArray();
	private final JSONArray acks = new JSONArray();
	private final JSONArray received = new JSONArray();
	private HttpServer control;
	/** Counted down once the server socket is bound: until then getPort() answers 0 for port 0. */
	private final CountDownLatch bound = new CountDownLatch(1);

	public MessagingServer(int port) {
		super(new InetSocketAddress("127.0.0.1", port));
		setReuseAddr(true);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
		int controlPort = args.length > 1 ? Integer.parseInt(args[1]) : 8767;
		MessagingServer server = start(port, controlPort);
		LOGGER.info("Messaging stand-in on wss://127.0.0.1:" + server.getPort() + "/wsconnect, control on http://127.0.0.1:" + server.control.getAddress().getPort());
	}

	public static MessagingServer start(int port, int controlPort) throws Exception {
		MessagingServer server = new MessagingServer(port);
		server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext()));
		server.start();
		if (!server.bound.await(30, TimeUnit.SECONDS)) {
			throw new IllegalStateException("messaging stand-in did not bind");
		}
		server.control = HttpServer.create(new InetSocketAddress("127.0.0.1", controlPort), 0);
		server.control.createContext("/push", server::push);
		server.control.createContext("/log", ex -> reply(ex, 200, server.log().toString()));
		server.control.start();
		return server;
	}

	public int getControlPort() {
		return control.getAddress().getPort();
	}

	public void stopAll() throws InterruptedException {
		control.stop(0);
		stop(1000);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		Map<String, String> query = query(URI.create(handshake.getResourceDescriptor()).getRawQuery());
		String agent = query.getOrDefault("zuid", query.getOrDefault("c", ""));
		agents.put(conn, agent);
		synchronized (connections) {
			connections.put(new JSONObject(query).put("path", handshake.getResourceDescriptor().split("\\?")[0]));
		}
		int n = seq.incrementAndGet();
		JSONObject session = new JSONObject().put("uid", "u" + agent).put("sid", "s" + n);
		conn.send(new JSONArray().put(new JSONObject().put("mtype", 0).put("seq", String.valueOf(n)).put("msg", session)).toString());
		LOGGER.info("Agent connected : " + agent);
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		JSONObject json = new JSONObject(message);
		if (json.has("s")) {
			synchronized (acks) {
				acks.put(json.getString("s"));
			}
		} else if (!json.has("header")) {
			synchronized (received) {
				received.put(json.put("from", agents.get(conn)));
			}
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		agents.remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		LOGGER.warning("Messaging error : " + ex);
	}

	@Override
	public void onStart() {
		bound.countDown();
	}

	/** Sends the request body as the content of a data message to the agent(s); answers the seq. */
	private void push(HttpExchange ex) throws java.io.IOException {
		String content = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		new JSONObject(content).getJSONArray("RequestList");
		String zuid = query(ex.getRequestURI().getRawQuery()).get("zuid");
		String n = String.valueOf(seq.incrementAndGet());
		JSONObject data = new JSONObject().put("content", content);
		String frame = new JSONArray().put(new JSONObject().put("mtype", 1).put("seq", n).put("msg", new JSONObject().put("data", data))).toString();
		int sent = 0;
		for (Map.Entry<WebSocket, String> agent : agents.entrySet()) {
			if (zuid == null || zuid.equals(agent.getValue())) {
				agent.getKey().send(frame);
				sent++;
			}
		}
		reply(ex, sent > 0 ? 200 : 404, sent > 0 ? n : "no agent connected");
	}

	private JSONObject log() {
		synchronized (connections) {
			return new JSONObject().put("connections", connections).put("acks", acks).put("received", received);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new ConcurrentHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static SSLContext sslContext() throws Exception {
		File store = new File(System.getProperty("stub.keystore", "target/stub-tls.p12"));
		char[] pass = System.getProperty("stub.keystore.password", "changeit").toCharArray();
		KeyStore ks = LocalTls.keyStore(store, null, "localhost", pass);
		String trustStore = System.getProperty("stub.truststore");
		if (trustStore != null) {
			KeyStore trust = KeyStore.getInstance("PKCS12");
			File trustFile = new File(trustStore);
			try (InputStream in = trustFile.exists() ? new FileInputStream(trustFile) : null) {
				trust.load(in, "changeit".toCharArray());
			}
			trust.setCertificateEntry("messaging", ks.getCertificate("localhost"));
			try (OutputStream out = new java.io.FileOutputStream(trustFile)) {
				trust.store(out, "changeit".toCharArray());
			}
		}
		return LocalTls.serverContext(ks, pass);
	}
}
