/*
 * Stand-in for the directory REST API (bulk user import as an async request, and its status),
 * which can't be had here. Users live in its state per org, keyed by e-mail; a request finishes
 * when it is made. Start: java stubs.rest.DirectoryStandIn PORT [DIR].
 */
package stubs.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates the org on its first import and parses the multipart users CSV. importUsers matches
 * users by the first header that contains email, and puts rows without an @ or with an e-mail
 * already seen in the same file on the error lists. Its finished report is stored under a new
 * request id, which the asyncrequest route returns.
 */
public class DirectoryStandIn extends StandIn {

	public DirectoryStandIn(File dir) throws Exception {
		super(dir);
		for (String key : new String[] {"orgs", "requests"}) {
			if (!state.has(key)) {
				state.put(key, new JSONObject());
			}
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println(new DirectoryStandIn(args.length > 1 ? new File(args[1]) : null).start(Integer.parseInt(args[0])));
	}

	@Override
	protected void serve(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		String[] p = path.substring(1).split("/");
		if (p.length == 5 && p[4].equals("importusers") && ex.getRequestMethod().equals("POST")) {
			JSONObject orgs = state.getJSONObject("orgs");
			if (!orgs.has(p[3])) {
				orgs.put(p[3], new JSONObject());
			}
			String id = newId();
			byte[] users = multipart(ex).get("usersimport[users]");
			state.getJSONObject("requests").put(id, importUsers(orgs.getJSONObject(p[3]), readCsv(new String(users, StandardCharsets.UTF_8))));
			json(ex, 200, new JSONObject().put("status_code", 201).put("usersimport", new JSONObject().put("request_id", id).put("resource_name", "usersimport")));
		} else if (p.length == 6 && p[4].equals("asyncrequest") && state.getJSONObject("requests").has(p[5])) {
			json(ex, 200, new JSONObject().put("status_code", 200).put("asyncrequest", state.getJSONObject("requests").getJSONObject(p[5])));
		} else {
			json(ex, 404, new JSONObject().put("status_code", 404).put("message", "Invalid URL"));
		}
	}

	private static JSONObject importUsers(JSONObject users, List<List<String>> rows) {
		List<String> header = rows.get(0);
		int emailCol = -1;
		for (int i = 0; i < header.size(); i++) {
			if (emailCol < 0 && header.get(i).toLowerCase().contains("email")) {
				emailCol = i;
			}
		}
		JSONArray added = new JSONArray();
		JSONArray updated = new JSONArray();
		JSONArray duplicates = new JSONArray();
		JSONArray invalid = new JSONArray();
		JSONObject seen = new JSONObject();
		for (List<String> row : rows.subList(1, rows.size())) {
			String email = emailCol >= 0 && emailCol < row.size() ? row.get(emailCol).trim() : "";
			if (!email.contains("@")) {
				invalid.put(String.join(",", row));
				continue;
			}
			if (seen.has(email)) {
				duplicates.put(email);
				continue;
			}
			seen.put(email, true);
			JSONObject user = new JSONObject().put("primary_email", email);
			for (int i = 0; i < header.size() && i < row.size(); i++) {
				user.put(header.get(i), row.get(i));
			}
			if (users.has(email)) {
				updated.put(email);
			} else {
				added.put(new JSONObject().put("primary_email", email));
			}
			users.put(email, user);
		}
		JSONArray errors = new JSONArray();
		if (!duplicates.isEmpty()) {
			errors.put(new JSONObject().put("error_code", "duplicate_record").put("error_message", "duplicate_record").put("details", new JSONObject().put("data", duplicates)));
		}
		if (!invalid.isEmpty()) {
			errors.put(new JSONObject().put("error_code", "invalid_data").put("error_message", "invalid_email").put("details", new JSONObject().put("data", invalid)));
		}
		JSONObject data = new JSONObject().put("import_report", new JSONObject().put("new_users", added)).put("update_report", updated);
		return new JSONObject().put("status", "completed").put("data", data).put("errors", errors);
	}
}
