// Stand-in for the server-push client library's WebSocket connection, over the JDK WebSocket
// client. The host may carry a port ("wss://127.0.0.1:8766"), which then wins over the port given.
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WebSocketRequest extends HttpRequestWrapper {

	/** Failed connects are spaced by this much, as a reconnecting caller may loop. */
	private static final long RETRY_GAP_MS = 5000;
	private static volatile long lastFailure = 0;

	private final String host;
	private final int port;
	private final HttpRequestEventListener listener;
	private final Map<String, String> params = new LinkedHashMap<>();
	private final Map<String, String> headers = new LinkedHashMap<>();
	private String requestURI = "/";
	private int pingInterval = 0;
	private String proxyHost, proxyUser, proxyPwd;
	private int proxyPort;
	private volatile WebSocket socket;
	private volatile boolean closed = false;
	private ScheduledExecutorService pinger;

	public WebSocketRequest(String host, int port, HttpRequestEventListener listener) {
		URI uri = URI.create(host.contains("://") ? host : "wss://" + host);
		this.host = uri.getHost();
		this.port = uri.getPort() != -1 ? uri.getPort() : port;
		this.listener = listener;
	}

	public void setPingInterval(int seconds) {
		pingInterval = seconds;
	}

	public void setRequestURI(String uri) {
		requestURI = uri;
	}

	public void setProxy(String host, int port, String user, String pwd) {
		proxyHost = host;
		proxyPort = port;
		proxyUser = user;
		proxyPwd = pwd;
	}

	public void addParam(String name, String value) {
		params.put(name, String.valueOf(value));
	}

	/** With encode true the value is URL-encoded. */
	public void addParam(String name, String value, boolean encode) {
		params.put(name, encode ? URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8) : String.valueOf(value));
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/** Opens the connection and waits for the upgrade; a failure is thrown to the caller. */
	public void connect() throws Exception {
		long wait = lastFailure + RETRY_GAP_MS - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
		if (!SSLManager.isValidDomain(host + ":" + port)) {
			throw new IOException("Not a valid domain : " + host);
		}
		StringBuilder query = new StringBuilder();
		params.forEach((k, v) -> query.append(query.length() == 0 ? "?" : "&").append(k).append('=').append(v));
		URI uri = URI.create("wss://" + host + ":" + port + requestURI + query);
		HttpClient.Builder client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30));
		if (proxyHost != null && !proxyHost.isEmpty()) {
			client.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
			client.authenticator(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(proxyUser, String.valueOf(proxyPwd).toCharArray());
				}
			});
		}
		WebSocket.Builder builder = client.build().newWebSocketBuilder();
		headers.forEach(builder::header);
		try {
			socket = builder.buildAsync(uri, new Receiver()).get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			lastFailure = System.currentTimeMillis();
			throw e;
		}
		listener.onWSUpgrade(this);
		listener.onConnect(this);
		if (pingInterval > 0) {
			pinger = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "WebSocketPing");
				t.setDaemon(true);
				return t;
			});
			pinger.scheduleAtFixedRate(() -> {
				if (isConnectionOpen()) {
					socket.sendPing(ByteBuffer.allocate(0));
					listener.onPingSent(this);
				}
			}, pingInterval, pingInterval, TimeUnit.SECONDS);
		}
	}

	public boolean isConnectionOpen() {
		return socket != null && !closed && !socket.isOutputClosed() && !socket.isInputClosed();
	}

	public boolean isClosed() {
		return closed;
	}

	public synchronized void write(String data) throws IOException {
		if (!isConnectionOpen()) {
			listener.onSubmitError(this);
			throw new IOException("Connection not open");
		}
		socket.sendText(data, true).join();
		listener.onSubmit(this);
	}

	/** Closes the connection; no disconnect callback follows a close asked for here. */
	public void close() {
		closed = true;
		if (pinger != null) {
			pinger.shutdownNow();
		}
		if (socket != null) {
			socket.sendClose(WebSocket.NORMAL_CLOSURE, "").exceptionally(e -> null);
			socket.abort();
		}
	}

	private void lost(int code) {
		if (!closed) {
			closed = true;
			if (pinger != null) {
				pinger.shutdownNow();
			}
			listener.onDisconnect(this, code);
		}
	}

	private class Receiver implements WebSocket.Listener {

		private final StringBuilder text = new StringBuilder();

		public void onOpen(WebSocket ws) {
			socket = ws;
			ws.request(1);
		}

		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				response.responseString = text.toString();
				text.setLength(0);
				listener.onResponse(WebSocketRequest.this);
			}
			ws.request(1);
			return null;
		}

		public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
			byte[] bytes = new byte[message.remaining()];
			message.get(bytes);
			listener.onPongReceived(WebSocketRequest.this, bytes);
			ws.request(1);
			return null;
		}

		public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
			lost(statusCode);
			return null;
		}

		public void onError(WebSocket ws, Throwable error) {
			lost(-1);
		}
	}
}
