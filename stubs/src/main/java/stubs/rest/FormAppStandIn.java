/*
 * Stand-in for the form-app REST API (applications, forms, fields, records with criteria and
 * record cursor, upsert of pasted CSV, delete by criteria), which can't be had here. Forms and
 * records live in its state; an upsert into an unknown form creates it from the CSV header.
 * Start: java stubs.rest.FormAppStandIn PORT [DIR]; rows per page: -Dformapp.per_page (1000).
 */
package stubs.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the workspace and application from the second and third path segments, and the form from
 * the fifth, matching either a link name or a form id. Only an upsert creates a missing form; it
 * adds unknown header columns as fields with fresh component ids. Records come back as CSV pages
 * whose header uses component ids, and the next cursor goes in the record_cursor response header.
 * The Criteria parser, used by both listing and delete, compares values as dd-MMM-yyyy HH:mm:ss
 * UTC dates when both parse, and otherwise through compare.
 */
public class FormAppStandIn extends StandIn {

	private final SimpleDateFormat time = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

	public FormAppStandIn(File dir) throws Exception {
		super(dir);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (!state.has("apps")) {
			state.put("apps", new JSONObject());
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println(new FormAppStandIn(args.length > 1 ? new File(args[1]) : null).start(Integer.parseInt(args[0])));
	}

	private JSONObject forms(String ws, String app) {
		JSONObject apps = state.getJSONObject("apps");
		if (!apps.has(ws + "/" + app)) {
			apps.put(ws + "/" + app, new JSONObject());
		}
		return apps.getJSONObject(ws + "/" + app);
	}

	private JSONObject form(JSONObject forms, String name, List<String> columns) {
		for (String link : forms.keySet()) {
			if (link.equals(name) || forms.getJSONObject(link).getString("form_id").equals(name)) {
				return forms.getJSONObject(link);
			}
		}
		if (columns == null) {
			return null;
		}
		JSONObject form = new JSONObject().put("link_name", name).put("form_id", newId()).put("fields", new JSONArray()).put("records", new JSONArray());
		forms.put(name, form);
		return form;
	}

	@Override
	protected void serve(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		List<String> p = new ArrayList<>(Arrays.asList(path.substring(1).split("/")));
		p.remove("");
		String method = ex.getRequestMethod();
		if (p.size() == 3 && p.get(2).equals("applications")) {
			JSONArray apps = new JSONArray();
			for (String key : state.getJSONObject("apps").keySet()) {
				if (key.startsWith(p.get(1) + "/")) {
					String app = key.substring(key.indexOf('/') + 1);
					apps.put(new JSONObject().put("application_id", app).put("link_name", app).put("time_zone", "UTC"));
				}
			}
			// Each application reports the time zone UTC, the zone record times use here; the real
			// service reports each application's own zone.
			json(ex, 200, new JSONObject().put("code", 3000).put("applications", apps));
			return;
		}
		JSONObject forms = forms(p.get(1), p.get(2));
		if (p.size() == 4 && p.get(3).equals("forms")) {
			JSONArray list = new JSONArray();
			for (String link : forms.keySet()) {
				list.put(new JSONObject().put("link_name", link).put("display_name", link).put("form_id", forms.getJSONObject(link).getString("form_id")).put("type", 1));
			}
			json(ex, 200, new JSONObject().put("code", 3000).put("forms", list));
			return;
		}
		JSONObject form = form(forms, p.get(4), p.size() == 6 && p.get(5).equals("upsert") ? List.of() : null);
		if (form == null) {
			json(ex, 404, new JSONObject().put("code", 2892).put("message", "No form named " + p.get(4)));
		} else if (p.size() == 6 && p.get(5).equals("fields")) {
			json(ex, 200, new JSONObject().put("code", 3000).put("fields", form.getJSONArray("fields")));
		} else if (p.size() == 6 && p.get(5).equals("records")) {
			records(ex, form, q);
		} else if (p.size() == 6 && p.get(5).equals("upsert")) {
			json(ex, 200, upsert(form, readCsv(new String(body(ex), StandardCharsets.UTF_8)), q.get("criteria_column"), "true".equals(q.get("is_update"))));
		} else if (p.size() == 5 && method.equals("DELETE")) {
			String criteria = new JSONObject(new String(body(ex), StandardCharsets.UTF_8)).getString("criteria");
			JSONArray result = new JSONArray();
			JSONArray kept = new JSONArray();
			for (Object o : form.getJSONArray("records")) {
				JSONObject rec = (JSONObject) o;
				if (new Criteria(criteria).matches(rec)) {
					result.put(new JSONObject().put("code", 3000).put("data", new JSONObject().put("ID", rec.getString("ID"))));
				} else {
					kept.put(rec);
				}
			}
			form.put("records", kept);
			json(ex, 200, result.isEmpty() ? new JSONObject().put("code", 3100).put("message", "No records found") : new JSONObject().put("code", 3000).put("result", result));
		} else {
			json(ex, 404, new JSONObject().put("code", 1000).put("message", "Invalid path"));
		}
	}

	private void records(HttpExchange ex, JSONObject form, Map<String, String> q) throws Exception {
		List<String> ids = q.containsKey("fieldCompIds") ? Arrays.asList(q.get("fieldCompIds").split(",")) : null;
		List<String> header = new ArrayList<>(List.of("ID"));
		List<String> names = new ArrayList<>(List.of("ID"));
		for (Object o : form.getJSONArray("fields")) {
			JSONObject field = (JSONObject) o;
			String compId = field.get("form_component_id").toString();
			if (ids == null || ids.contains(compId)) {
				header.add(compId);
				names.add(field.getString("link_name"));
			}
		}
		header.addAll(List.of("Added_Time", "Modified_Time"));
		names.addAll(List.of("Added_Time", "Modified_Time"));
		Criteria criteria = q.containsKey("criteria") && !q.get("criteria").isEmpty() ? new Criteria(q.get("criteria")) : null;
		List<JSONObject> matched = new ArrayList<>();
		for (Object o : form.getJSONArray("records")) {
			if (criteria == null || criteria.matches((JSONObject) o)) {
				matched.add((JSONObject) o);
			}
		}
		int perPage = Integer.getInteger("formapp.per_page", 1000);
		int from = q.containsKey("record_cursor") ? Integer.parseInt(q.get("record_cursor")) : 0;
		List<List<String>> rows = new ArrayList<>();
		rows.add(header);
		for (int i = from; i < Math.min(matched.size(), from + perPage); i++) {
			List<String> row = new ArrayList<>();
			for (String n : names) {
				row.add(matched.get(i).optString(n, ""));
			}
			rows.add(row);
		}
		if (matched.size() > from + perPage) {
			ex.getResponseHeaders().set("record_cursor", String.valueOf(from + perPage));
		}
		send(ex, 200, "text/csv;charset=UTF-8", writeCsv(rows).getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject upsert(JSONObject form, List<List<String>> rows, String matchCol, boolean updateOnly) {
		List<String> header = rows.get(0);
		JSONArray fields = form.getJSONArray("fields");
		for (String col : header) {
			boolean known = col.equalsIgnoreCase("ID");
			for (Object f : fields) {
				known |= ((JSONObject) f).getString("link_name").equals(col);
			}
			if (!known) {
				fields.put(new JSONObject().put("link_name", col).put("display_name", col).put("form_component_id", Long.parseLong(newId())));
			}
		}
		String now = time.format(new Date());
		int added = 0, updated = 0, addFailed = 0, updateFailed = 0;
		JSONArray failures = new JSONArray();
		for (int r = 1; r < rows.size(); r++) {
			JSONObject values = new JSONObject();
			for (int i = 0; i < header.size() && i < rows.get(r).size(); i++) {
				values.put(header.get(i).equalsIgnoreCase("ID") ? "ID" : header.get(i), rows.get(r).get(i));
			}
			JSONObject existing = null;
			if (matchCol != null) {
				String key = matchCol.equalsIgnoreCase("ID") ? "ID" : matchCol;
				for (Object o : form.getJSONArray("records")) {
					if (values.has(key) && ((JSONObject) o).optString(key).equals(values.getString(key))) {
						existing = (JSONObject) o;
					}
				}
			}
			if (existing != null) {
				for (String k : values.keySet()) {
					if (!k.equals("ID")) {
						existing.put(k, values.get(k));
					}
				}
				existing.put("Modified_Time", now);
				updated++;
			} else if (updateOnly) {
				updateFailed++;
				failures.put(new JSONObject().put("row_number", r).put("values", values).put("error_list", new JSONObject().put("pre_persist_errors", new JSONArray().put("No record matches " + matchCol))));
			} else {
				values.put("ID", newId()).put("Added_Time", now).put("Modified_Time", now);
				form.getJSONArray("records").put(values);
				added++;
			}
		}
		JSONObject count = new JSONObject().put("add_success", added).put("update_success", updated).put("add_failed", addFailed).put("update_failed", updateFailed);
		return new JSONObject().put("code", failures.isEmpty() ? 3000 : 3001).put("count", count).put("failure_data", failures);
	}

	/** Criteria such as (Added_Time >= '01-Jan-2026 00:00:00' && X == 'y') || ID=5. */
	private class Criteria {
		private final String text;
		private int pos;

		Criteria(String text) {
			this.text = text;
		}

		boolean matches(JSONObject rec) {
			pos = 0;
			return or(rec);
		}

		private boolean or(JSONObject rec) {
			boolean value = and(rec);
			while (skip("||")) {
				value |= and(rec);
			}
			return value;
		}

		private boolean and(JSONObject rec) {
			boolean value = term(rec);
			while (skip("&&")) {
				value &= term(rec);
			}
			return value;
		}

		private boolean term(JSONObject rec) {
			if (skip("(")) {
				boolean value = or(rec);
				skip(")");
				return value;
			}
			int start = pos;
			while (pos < text.length() && "<>=! ".indexOf(text.charAt(pos)) < 0) {
				pos++;
			}
			String field = text.substring(start, pos).trim();
			skip("");
			start = pos;
			while ("<>=!".indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
			String op = text.substring(start, pos);
			skip("");
			String value;
			if (text.charAt(pos) == '\'' || text.charAt(pos) == '"') {
				int end = text.indexOf(text.charAt(pos), pos + 1);
				value = text.substring(pos + 1, end);
				pos = end + 1;
			} else {
				start = pos;
				while (pos < text.length() && "|&) ".indexOf(text.charAt(pos)) < 0) {
					pos++;
				}
				value = text.substring(start, pos);
			}
			int cmp = compareValues(rec.optString(field, ""), value);
			switch (op) {
				case ">=": return cmp >= 0;
				case "<=": return cmp <= 0;
				case ">": return cmp > 0;
				case "<": return cmp < 0;
				case "!=": return cmp != 0;
				default: return cmp == 0;
			}
		}

		private boolean skip(String token) {
			while (pos < text.length() && text.charAt(pos) == ' ') {
				pos++;
			}
			if (!token.isEmpty() && text.startsWith(token, pos)) {
				pos += token.length();
				return true;
			}
			return false;
		}
	}

	private int compareValues(String a, String b) {
		try {
			return time.parse(a).compareTo(time.parse(b));
		} catch (java.text.ParseException e) {
			return compare(a, b);
		}
	}
}
