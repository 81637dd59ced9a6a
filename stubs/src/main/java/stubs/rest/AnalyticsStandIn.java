/*
 * Stand-in for the analytics REST API (database metadata, CSV export of a table, CSV import),
 * which can't be had here. Workspaces, tables and rows live in its state under
 * accounts.{account}.{workspace}.{table} = {columns:[{columnName,typeName,dataType}], rows:[{}]};
 * an import with ZOHO_CREATE_TABLE=true makes a missing table of text columns.
 * Start: java stubs.rest.AnalyticsStandIn PORT [DIR].
 */
package stubs.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Splits the decoded path into account, workspace and table segments and picks a branch from the
 * segment count plus the ZOHO_METADATA or ZOHO_ACTION parameter. Metadata and export read the
 * nested state. Import parses the multipart ZOHO_FILE as CSV and passes it to importRows, which
 * appends rows, replaces them all, or updates rows whose matching columns agree.
 */
public class AnalyticsStandIn extends StandIn {

	public AnalyticsStandIn(File dir) throws Exception {
		super(dir);
		if (!state.has("accounts")) {
			state.put("accounts", new JSONObject());
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println(new AnalyticsStandIn(args.length > 1 ? new File(args[1]) : null).start(Integer.parseInt(args[0])));
	}

	private static JSONObject child(JSONObject parent, String key) {
		if (!parent.has(key)) {
			parent.put(key, new JSONObject());
		}
		return parent.getJSONObject(key);
	}

	@Override
	protected void serve(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		String[] p = ex.getRequestURI().getRawPath().substring(1).split("/");
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
		}
		JSONObject account = child(state.getJSONObject("accounts"), p[1]);
		String action = q.getOrDefault("ZOHO_ACTION", "");
		String metadata = q.getOrDefault("ZOHO_METADATA", "");
		if (p.length == 2 && metadata.equals("ZOHO_CATALOG_LIST")) {
			JSONArray list = new JSONArray();
			account.keySet().forEach(ws -> list.put(new JSONObject().put("tableCat", ws)));
			result(ex, list);
		} else if (p.length == 2 && metadata.equals("ZOHO_DATATYPES")) {
			// The data-type list is always these four entries, whatever the account; the real
			// service offers more column types.
			result(ex, new JSONArray().put(new JSONObject().put("dataType", 12).put("typeName", "Plain Text")).put(new JSONObject().put("dataType", -5).put("typeName", "Number"))
					.put(new JSONObject().put("dataType", 8).put("typeName", "Decimal Number")).put(new JSONObject().put("dataType", 93).put("typeName", "Date")));
		} else if (p.length == 3 && metadata.equals("ZOHO_CATALOG_INFO") && account.has(p[2])) {
			JSONArray views = new JSONArray();
			JSONObject ws = account.getJSONObject(p[2]);
			for (String table : ws.keySet()) {
				JSONArray columns = new JSONArray();
				for (Object c : ws.getJSONObject(table).getJSONArray("columns")) {
					JSONObject col = (JSONObject) c;
					columns.put(new JSONObject().put("columnName", col.getString("columnName")).put("typeName", col.optString("typeName", "Plain Text"))
							.put("dataType", col.optInt("dataType", 12)).put("nullable", true).put("decimalDigits", col.optInt("decimalDigits", -1)));
				}
				views.put(new JSONObject().put("tableName", table).put("tableType", "TABLE").put("columns", columns));
			}
			result(ex, new JSONObject().put("tableCat", p[2]).put("views", views));
		} else if (p.length == 4 && action.equals("EXPORT")) {
			JSONObject table = account.has(p[2]) ? account.getJSONObject(p[2]).optJSONObject(p[3]) : null;
			if (table == null) {
				error(ex, 7138, "Table " + p[3] + " is not present in the workspace " + p[2]);
				return;
			}
			List<String> names = new ArrayList<>();
			table.getJSONArray("columns").forEach(c -> names.add(((JSONObject) c).getString("columnName")));
			List<List<String>> rows = new ArrayList<>();
			rows.add(names);
			for (Object r : table.getJSONArray("rows")) {
				List<String> row = new ArrayList<>();
				names.forEach(n -> row.add(((JSONObject) r).optString(n, "")));
				rows.add(row);
			}
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + p[3] + ".csv\"");
			send(ex, 200, "text/csv;charset=UTF-8", writeCsv(rows).getBytes(StandardCharsets.UTF_8));
		} else if (p.length == 4 && action.equals("IMPORT")) {
			JSONObject ws = child(account, p[2]);
			List<List<String>> rows = readCsv(new String(multipart(ex).get("ZOHO_FILE"), StandardCharsets.UTF_8));
			if (!ws.has(p[3]) && "true".equals(q.get("ZOHO_CREATE_TABLE"))) {
				JSONArray columns = new JSONArray();
				rows.get(0).forEach(c -> columns.put(new JSONObject().put("columnName", c).put("typeName", "Plain Text").put("dataType", 12)));
				ws.put(p[3], new JSONObject().put("columns", columns).put("rows", new JSONArray()));
			}
			if (!ws.has(p[3])) {
				error(ex, 7138, "Table " + p[3] + " is not present in the workspace " + p[2]);
				return;
			}
			result(ex, new JSONObject().put("importSummary", importRows(ws.getJSONObject(p[3]), rows, q.getOrDefault("ZOHO_IMPORT_TYPE", "APPEND"), q.get("ZOHO_MATCHING_COLUMNS"))));
		} else {
			error(ex, 8504, "Invalid request " + path);
		}
	}

	private static JSONObject importRows(JSONObject table, List<List<String>> rows, String type, String matching) {
		if (type.equals("TRUNCATEADD")) {
			table.put("rows", new JSONArray());
		}
		List<String> header = rows.get(0);
		List<String> keys = matching == null ? List.of() : Arrays.asList(matching.split(","));
		int added = 0, updated = 0;
		for (List<String> row : rows.subList(1, rows.size())) {
			JSONObject values = new JSONObject();
			for (int i = 0; i < header.size() && i < row.size(); i++) {
				values.put(header.get(i), row.get(i));
			}
			JSONObject existing = null;
			if (type.equals("UPDATEADD") && !keys.isEmpty()) {
				for (Object r : table.getJSONArray("rows")) {
					boolean same = true;
					for (String k : keys) {
						same &= ((JSONObject) r).optString(k).equals(values.optString(k));
					}
					existing = same ? (JSONObject) r : existing;
				}
			}
			if (existing != null) {
				for (String k : values.keySet()) {
					existing.put(k, values.get(k));
				}
				updated++;
			} else {
				table.getJSONArray("rows").put(values);
				added++;
			}
		}
		return new JSONObject().put("importType", type).put("totalColumnCount", header.size()).put("selectedColumnCount", header.size())
				.put("totalRowCount", rows.size() - 1).put("successRowCount", added + updated).put("warnings", 0).put("importOperation", updated > 0 ? "updated" : "created");
	}

	private static void result(HttpExchange ex, Object result) throws Exception {
		json(ex, 200, new JSONObject().put("response", new JSONObject().put("result", result)));
	}

	private static void error(HttpExchange ex, int code, String message) throws Exception {
		json(ex, 400, new JSONObject().put("response", new JSONObject().put("error", new JSONObject().put("code", code).put("message", message))));
	}
}
