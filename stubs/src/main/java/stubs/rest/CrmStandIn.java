/*
 * Stand-in for the CRM REST API (modules and fields, bulk read jobs with a ZIP of CSV as result,
 * file upload, bulk write jobs, record delete and recycle-bin restore), which can't be had here.
 * Modules, records, uploaded files and jobs live in its state; jobs are done when created.
 * Start: java stubs.rest.CrmStandIn PORT [DIR]; rows per bulk-read page: -Dcrm.per_page (200000);
 * status polls a job answers as unfinished: -Dcrm.pending_polls (0).
 */
package stubs.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes each request by exact path, or by segment count and HTTP method. Bulk read and bulk write
 * build their CSV at once and store it on the job; the status routes copy the job without its csv
 * field, and the result routes send that CSV zipped. Bulk write reads a file kept by the upload
 * route, adds unknown header columns to the module's fields, then inserts, updates or skips each
 * row by its find_by column. A module is created on first mention with Id, Created_Time and
 * Modified_Time as its fields.
 */
public class CrmStandIn extends StandIn {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

	public CrmStandIn(File dir) throws Exception {
		super(dir);
		for (String key : new String[] {"modules", "jobs", "files"}) {
			if (!state.has(key)) {
				state.put(key, new JSONObject());
			}
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println(new CrmStandIn(args.length > 1 ? new File(args[1]) : null).start(Integer.parseInt(args[0])));
	}

	private JSONObject module(String name) {
		JSONObject modules = state.getJSONObject("modules");
		if (!modules.has(name)) {
			modules.put(name, new JSONObject().put("generated_type", "custom").put("fields", new JSONArray().put("Id").put("Created_Time").put("Modified_Time"))
					.put("records", new JSONObject()).put("recycle", new JSONObject()));
		}
		return modules.getJSONObject(name);
	}

	@Override
	protected void serve(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		String method = ex.getRequestMethod();
		String[] p = path.substring(1).split("/");
		if (path.equals("/v7/settings/modules")) {
			JSONArray list = new JSONArray();
			for (String name : state.getJSONObject("modules").keySet()) {
				list.put(new JSONObject().put("api_name", name).put("generated_type", module(name).getString("generated_type")).put("api_supported", true).put("viewable", true));
			}
			json(ex, 200, new JSONObject().put("modules", list));
		} else if (path.equals("/v7/settings/fields")) {
			JSONArray fields = new JSONArray();
			for (Object f : module(q.get("module")).getJSONArray("fields")) {
				// Every field is reported with json_type string, whatever its values; the real API
				// gives each field its own type, such as integer or boolean.
				fields.put(new JSONObject().put("api_name", f).put("json_type", "string"));
			}
			json(ex, 200, new JSONObject().put("fields", fields));
		} else if (path.equals("/bulk/v7/read") && method.equals("POST")) {
			json(ex, 201, new JSONObject().put("data", new JSONArray().put(new JSONObject().put("status", "success").put("details", new JSONObject().put("id", bulkRead(new JSONObject(new String(body(ex), StandardCharsets.UTF_8)).getJSONObject("query")))))));
		} else if (p.length == 4 && path.startsWith("/bulk/v7/read/")) {
			JSONObject job = new JSONObject(state.getJSONObject("jobs").getJSONObject(p[3]).toMap()).put("csv", (Object) null);
			json(ex, 200, new JSONObject().put("data", new JSONArray().put(pending(p[3]) ? job.put("state", "IN PROGRESS") : job)));
		} else if (p.length == 5 && path.endsWith("/result")) {
			JSONObject job = state.getJSONObject("jobs").getJSONObject(p[3]);
			send(ex, 200, "application/zip", zip(p[3] + ".csv", job.getString("csv")));
		} else if (path.equals("/v7/upload")) {
			String fileId = newId();
			state.getJSONObject("files").put(fileId, unzip(multipart(ex).get("file")));
			json(ex, 200, new JSONObject().put("status", "success").put("code", "FILE_UPLOAD_SUCCESS").put("details", new JSONObject().put("file_id", fileId)));
		} else if (path.equals("/bulk/v7/write") && method.equals("POST")) {
			String id = bulkWrite(new JSONObject(new String(body(ex), StandardCharsets.UTF_8)), "http://" + ex.getRequestHeaders().getFirst("Host") + path);
			json(ex, 201, new JSONObject().put("status", "success").put("details", new JSONObject().put("id", id)));
		} else if (p.length == 4 && path.startsWith("/bulk/v7/write/")) {
			JSONObject job = new JSONObject(state.getJSONObject("jobs").getJSONObject(p[3]).toMap()).put("csv", (Object) null);
			json(ex, 200, pending(p[3]) ? job.put("status", "INPROGRESS") : job);
		} else if (p.length == 5 && path.startsWith("/bulk/v7/write/")) {
			send(ex, 200, "application/zip", zip(p[3] + ".csv", state.getJSONObject("jobs").getJSONObject(p[3]).getString("csv")));
		} else if (p.length == 2 && p[0].equals("v7") && method.equals("DELETE")) {
			JSONObject module = module(p[1]);
			JSONArray data = new JSONArray();
			for (String id : q.get("ids").split(",")) {
				boolean found = module.getJSONObject("records").has(id);
				if (found) {
					module.getJSONObject("recycle").put(id, module.getJSONObject("records").remove(id));
				}
				data.put(new JSONObject().put("status", found ? "success" : "error").put("code", found ? "SUCCESS" : "INVALID_DATA").put("details", new JSONObject().put("id", id)));
			}
			json(ex, 200, new JSONObject().put("data", data));
		} else if (path.equals("/v2/settings/recycle_bin/actions/restore")) {
			JSONArray data = new JSONArray();
			for (String id : q.get("ids").split(",")) {
				boolean found = false;
				for (String name : state.getJSONObject("modules").keySet()) {
					JSONObject module = module(name);
					if (module.getJSONObject("recycle").has(id)) {
						module.getJSONObject("records").put(id, module.getJSONObject("recycle").remove(id));
						found = true;
					}
				}
				data.put(new JSONObject().put("status", found ? "success" : "error").put("code", found ? "SUCCESS" : "INVALID_DATA").put("details", new JSONObject().put("id", id)));
			}
			json(ex, 200, new JSONObject().put("recycle_bin", data));
		} else {
			json(ex, 404, new JSONObject().put("code", "INVALID_URL_PATTERN").put("status", "error"));
		}
	}

	/** A job reports itself unfinished for its first -Dcrm.pending_polls status polls (default 0). */
	private boolean pending(String jobId) {
		JSONObject job = state.getJSONObject("jobs").getJSONObject(jobId);
		int polls = job.optInt("polls");
		job.put("polls", polls + 1);
		return polls < Integer.getInteger("crm.pending_polls", 0);
	}

	private String bulkRead(JSONObject query) throws Exception {
		String name = query.getJSONObject("module").getString("api_name");
		JSONObject module = module(name);
		List<String> fields = new ArrayList<>();
		JSONArray wanted = query.optJSONArray("fields", module.getJSONArray("fields"));
		wanted.forEach(f -> fields.add(String.valueOf(f)));
		if (!fields.contains("Id")) {
			fields.add(0, "Id");
		}
		List<JSONObject> matched = new ArrayList<>();
		for (String id : module.getJSONObject("records").keySet()) {
			JSONObject rec = module.getJSONObject("records").getJSONObject(id);
			if (!query.has("criteria") || matches(query.getJSONObject("criteria"), rec)) {
				matched.add(rec);
			}
		}
		matched.sort((a, b) -> compare(a.getString("Id"), b.getString("Id")));
		int perPage = Integer.getInteger("crm.per_page", 200000);
		int page = query.optInt("page", 1);
		List<List<String>> rows = new ArrayList<>();
		rows.add(fields);
		for (int i = (page - 1) * perPage; i < Math.min(matched.size(), page * perPage); i++) {
			List<String> row = new ArrayList<>();
			for (String f : fields) {
				row.add(matched.get(i).optString(f, ""));
			}
			rows.add(row);
		}
		String id = newId();
		JSONObject result = new JSONObject().put("page", page).put("per_page", perPage).put("count", rows.size() - 1).put("more_records", matched.size() > page * perPage);
		state.getJSONObject("jobs").put(id, new JSONObject().put("id", id).put("operation", "read").put("state", "COMPLETED").put("created_time", TIME.format(OffsetDateTime.now(ZoneOffset.UTC)))
				.put("query", query).put("result", result).put("csv", writeCsv(rows)));
		return id;
	}

	private static boolean matches(JSONObject criteria, JSONObject rec) {
		if (criteria.has("group")) {
			boolean and = criteria.optString("group_operator", "AND").equalsIgnoreCase("AND");
			for (Object c : criteria.getJSONArray("group")) {
				if (matches((JSONObject) c, rec) != and) {
					return !and;
				}
			}
			return and;
		}
		String field = criteria.getJSONObject("field").getString("api_name");
		int cmp = compare(rec.optString(field.equals("created_time") ? "Created_Time" : field, ""), criteria.get("value").toString());
		switch (criteria.getString("comparator")) {
			case "greater_than": return cmp > 0;
			case "greater_equal": return cmp >= 0;
			case "less_than": return cmp < 0;
			case "less_equal": return cmp <= 0;
			case "not_equal": return cmp != 0;
			default: return cmp == 0;
		}
	}

	private String bulkWrite(JSONObject body, String baseUrl) throws Exception {
		String operation = body.getString("operation");
		JSONObject resource = body.getJSONArray("resource").getJSONObject(0);
		JSONObject module = module(resource.getJSONObject("module").getString("api_name"));
		String findBy = resource.optString("find_by", null);
		List<List<String>> rows = readCsv(state.getJSONObject("files").getString(resource.getString("file_id")));
		List<String> header = rows.get(0);
		for (String col : header) {
			if (!col.equalsIgnoreCase("id") && !module.getJSONArray("fields").toList().contains(col)) {
				module.getJSONArray("fields").put(col);
			}
		}
		int added = 0, updated = 0, skipped = 0;
		List<List<String>> result = new ArrayList<>();
		List<String> resultHeader = new ArrayList<>(header);
		resultHeader.addAll(List.of("RECORD_ID", "STATUS", "ERRORS"));
		result.add(resultHeader);
		String now = TIME.format(OffsetDateTime.now(ZoneOffset.UTC));
		for (List<String> row : rows.subList(1, rows.size())) {
			JSONObject values = new JSONObject();
			for (int i = 0; i < header.size() && i < row.size(); i++) {
				values.put(header.get(i).equalsIgnoreCase("id") ? "Id" : header.get(i), row.get(i));
			}
			JSONObject existing = null;
			if (findBy != null) {
				String key = findBy.equalsIgnoreCase("id") ? "Id" : findBy;
				for (String id : module.getJSONObject("records").keySet()) {
					JSONObject rec = module.getJSONObject("records").getJSONObject(id);
					if (values.has(key) && rec.optString(key).equals(values.getString(key))) {
						existing = rec;
					}
				}
			}
			List<String> out = new ArrayList<>(row);
			if (existing != null && !operation.equals("insert")) {
				for (String k : values.keySet()) {
					if (!k.equals("Id")) {
						existing.put(k, values.get(k));
					}
				}
				existing.put("Modified_Time", now);
				out.addAll(List.of(existing.getString("Id"), "Updated", ""));
				updated++;
			} else if (existing == null && !operation.equals("update")) {
				String id = newId();
				values.put("Id", id).put("Created_Time", now).put("Modified_Time", now);
				module.getJSONObject("records").put(id, values);
				out.addAll(List.of(id, "Added", ""));
				added++;
			} else {
				out.addAll(List.of("", "Skipped", existing == null ? "RECORD_NOT_FOUND" : "DUPLICATE_DATA"));
				skipped++;
			}
			result.add(out);
		}
		String id = newId();
		JSONObject file = new JSONObject().put("name", id + ".csv").put("added_count", added).put("updated_count", updated).put("skipped_count", skipped).put("total_count", rows.size() - 1);
		state.getJSONObject("jobs").put(id, new JSONObject().put("id", id).put("operation", operation).put("status", "COMPLETED")
				.put("resource", new JSONArray().put(new JSONObject().put("status", "COMPLETED").put("type", "data").put("module", resource.getJSONObject("module")).put("file", file)))
				.put("result", new JSONObject().put("download_url", baseUrl + "/" + id + "/result")).put("csv", writeCsv(result)));
		return id;
	}
}
