// Stand-in for the accounts (sign-in) server: device sign-in for the desktop bridge and the
// OAuth token route, over plain HTTP on loopback. Sign-ins and tokens are kept in memory.
//   java stubs.accounts.AccountsServer [port=8768]
//   POST /oauthapp/v1/verify/system.zohodataprep/init   -> {"init":[{device_code,user_code,verification_url,interval}]}
//   GET  /device?user_code=CODE                          the user approves the sign-in
//   POST /oauthapp/v1/verify/system.zohodataprep/poll   {"poll":{"code":DEVICE_CODE}} -> {"poll":{client_id,client_secret,refresh_token}}
//   POST /oauth/v2/token (refresh_token, client_id, grant_type=refresh_token) -> {"access_token",...}
package stubs.accounts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountsServer {

	private static final Logger LOGGER = Logger.getLogger(AccountsServer.class.getName());
	private static final String VERIFY = "/oauthapp/v1/verify/system.zohodataprep/";

	/** device code -> user code, and the user codes approved so far. */
	private final Map<String, String> pending = new ConcurrentHashMap<>();
	private final Map<String, Boolean> approved = new ConcurrentHashMap<>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	private final HttpServer server;

	public AccountsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(VERIFY + "init", this::init);
		server.createContext(VERIFY + "poll", this::poll);
		server.createContext("/device", this::device);
		server.createContext("/oauth/v2/token", this::token);
	}

	public static void main(String[] args) throws IOException {
		AccountsServer accounts = new AccountsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8768);
		accounts.server.start();
		LOGGER.info("Accounts stand-in on http://127.0.0.1:" + accounts.getPort());
	}

	public AccountsServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void init(HttpExchange ex) throws IOException {
		String deviceCode = UUID.randomUUID().toString();
		String userCode = deviceCode.substring(0, 8).toUpperCase();
		pending.put(deviceCode, userCode);
		JSONObject init = new JSONObject().put("device_code", deviceCode).put("user_code", userCode).put("interval", 2).put("expires_in", 600)
				.put("verification_url", "http://127.0.0.1:" + getPort() + "/device?user_code=" + userCode);
		LOGGER.info("Device sign-in started, approve at " + init.getString("verification_url"));
		reply(ex, 200, new JSONObject().put("init", new JSONArray().put(init)));
	}

	private void device(HttpExchange ex) throws IOException {
		String userCode = form(ex.getRequestURI().getRawQuery()).get("user_code");
		boolean known = userCode != null && pending.containsValue(userCode);
		if (known) {
			approved.put(userCode, true);
		}
		reply(ex, known ? 200 : 404, new JSONObject().put("signed_in", known));
	}

	private void poll(HttpExchange ex) throws IOException {
		String deviceCode = new JSONObject(body(ex)).getJSONObject("poll").getString("code");
		String userCode = pending.get(deviceCode);
		if (userCode == null) {
			reply(ex, 400, new JSONObject().put("error", "invalid_code"));
		} else if (!approved.containsKey(userCode)) {
			reply(ex, 200, new JSONObject().put("status", "pending"));
		} else {
			pending.remove(deviceCode);
			JSONObject creds = new JSONObject().put("client_id", "1000." + userCode).put("client_secret", UUID.randomUUID().toString())
					.put("refresh_token", "1000." + UUID.randomUUID().toString().replace("-", ""));
			reply(ex, 200, new JSONObject().put("poll", creds));
		}
	}

	private void token(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex.getRequestURI().getRawQuery());
		form.putAll(form(body(ex)));
		String refresh = form.get("refresh_token");
		// Any non-empty refresh_token sent with any client_id gets a new access token here, even
		// one that poll never issued. An OAuth token endpoint checks the refresh token and the
		// client against what it issued, and refuses unknown ones.
		if (refresh == null || refresh.isEmpty() || form.get("client_id") == null) {
			reply(ex, 200, new JSONObject().put("error", "invalid_code"));
			return;
		}
		String access = "1000." + UUID.randomUUID().toString().replace("-", "");
		accessTokens.put(access, refresh);
		reply(ex, 200, new JSONObject().put("access_token", access).put("token_type", "Bearer").put("expires_in", 3600));
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
