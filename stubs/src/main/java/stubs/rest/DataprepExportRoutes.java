/*
 * Stand-in for the data-prep server's export side, added to the data-prep stand-in
 * (stubs.dataprep.DataprepServer) through its routes: dataset export audits, the result files the
 * CRM, form-app and directory targets send back (add_result), and the files the data-prep export
 * tap downloads (dpas/export). The export state is one JSON document, read from <dir>/export.json
 * when present:
 * {"exportaudits": {"<id>": {"dsauditstatefile": {"id": "<fileId>"}, "results": {"<type>": [uploadIds]}}},
 * (an audit first met through add_result gets its own id as state-file id)
 *  "statefiles": {"<fileId>": {"data": "csv", "columnModel": "json", "drPath": "csv"}},
 *  "datasets": {"<id>": {"id", "name", "project", "selected_sample": {"id"}, "audits": [ids, latest last]}},
 *  "columnmodels": {"<sample or audit id>": {"columnModel": [columns], "rowCount"}}}.
 * Rollback files of an export audit are made from its results: insertedCRPath from the rows of the
 * upsert results (type 20) marked added, updatedCRPath from those marked updated (each with its
 * header alone when none is), delERmPath from the last deleted summary (type 19).
 * Start: java stubs.rest.DataprepExportRoutes PORT DIR.
 */
package stubs.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.dataprep.DataprepServer;

public class DataprepExportRoutes {

	public final JSONObject state;
	public final DataprepServer server;

	public DataprepExportRoutes(DataprepServer server, File dir) throws Exception {
		this.server = server;
		File seed = dir == null ? null : new File(dir, "export.json");
		state = seed != null && seed.isFile() ? new JSONObject(Files.readString(seed.toPath())) : new JSONObject();
		for (String key : new String[] {"exportaudits", "statefiles", "datasets", "columnmodels"}) {
			if (!state.has(key)) {
				state.put(key, new JSONObject());
			}
		}
		server.route("POST", "datasetexportaudits/(\\d+)/add_result", (m, in, ex, body) -> {
			JSONObject results = audit(m.group(1)).getJSONObject("results");
			synchronized (results) {
				String type = String.valueOf(in.getInt("type"));
				results.put(type, results.optJSONArray(type, new JSONArray()).put(in.getString("upload_id")));
			}
			return new JSONObject().put("datasetexportaudit", new JSONObject().put("id", m.group(1)));
		});
		server.route("GET", "datasetexportaudits/(\\d+)", (m, in, ex, body) -> new JSONObject().put("datasetexportaudit", audit(m.group(1))));
		server.route("GET", "dpas/export", (m, in, ex, body) -> export(in, ex));
		server.route("GET", "datasets/(\\d+)", (m, in, ex, body) -> found("dataset", state.getJSONObject("datasets").optJSONObject(m.group(1))));
		server.route("GET", "datasetaudits", (m, in, ex, body) -> {
			JSONObject dataset = state.getJSONObject("datasets").optJSONObject(String.valueOf(in.getJSONObject("list_info").getJSONObject("search_criteria").get("value")));
			JSONArray audits = dataset == null ? new JSONArray() : dataset.optJSONArray("audits", new JSONArray());
			return found("datasetaudits", audits.isEmpty() ? audits : new JSONArray().put(new JSONObject().put("id", audits.get(audits.length() - 1))));
		});
		server.route("GET", "(datasetsample|datasetaudit)s/(\\d+)/load", (m, in, ex, body) -> {
			String name = m.group(1).equals("datasetsample") ? "samplestate" : "datasetaudit";
			JSONObject model = state.getJSONObject("columnmodels").optJSONObject(m.group(2));
			return model == null ? null : found(name, new JSONObject().put(name, model));
		});
	}

	private static JSONObject found(String name, Object entity) {
		return entity == null ? null : new JSONObject().put("response_status", new JSONObject().put("status", "SUCCESS")).put(name, entity);
	}

	public JSONObject audit(String id) {
		JSONObject audits = state.getJSONObject("exportaudits");
		if (!audits.has(id)) {
			audits.put(id, new JSONObject().put("id", Long.parseLong(id)).put("dsauditstatefile", new JSONObject().put("id", id)).put("results", new JSONObject()));
		}
		return audits.getJSONObject(id).put("results", audits.getJSONObject(id).optJSONObject("results", new JSONObject()));
	}

	/** Text of the uploads sent for an export audit under one result type, oldest first. */
	public List<String> results(String auditId, int type) {
		List<String> list = new ArrayList<>();
		for (Object uploadId : audit(auditId).getJSONObject("results").optJSONArray(String.valueOf(type), new JSONArray())) {
			list.add(new String(server.uploads.get(uploadId.toString()), StandardCharsets.UTF_8));
		}
		return list;
	}

	private String export(JSONObject in, HttpExchange ex) throws Exception {
		String id = String.valueOf(in.get("entity_id"));
		String fileType = in.getString("fileType");
		String content = null;
		if (in.getString("entity").equals("dsauditstatefile")) {
			JSONObject files = state.getJSONObject("statefiles").optJSONObject(id);
			content = files == null ? null : files.optString(fileType, null);
		} else if (fileType.equals("delERmPath")) {
			List<String> deleted = results(id, 19);
			content = deleted.isEmpty() ? null : deleted.get(deleted.size() - 1);
		} else if (fileType.equals("insertedCRPath") || fileType.equals("updatedCRPath")) {
			content = resultRows(id, fileType.equals("insertedCRPath") ? "added" : "updated");
		}
		if (content == null) {
			return null;
		}
		String extension = fileType.equals("columnModel") || fileType.equals("delERmPath") ? ".json" : ".csv";
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + id + "_" + fileType + extension + "\"");
		return content;
	}

	/** Rows of the upsert results whose STATUS is the given one, without the result columns; null with no upsert results. */
	private String resultRows(String auditId, String status) throws Exception {
		List<List<String>> rows = new ArrayList<>();
		for (String csv : results(auditId, 20)) {
			List<List<String>> result = StandIn.readCsv(csv);
			List<String> header = result.get(0);
			int statusCol = header.indexOf("STATUS");
			int errorsCol = Math.max(header.indexOf("ERRORS"), header.indexOf("error"));
			if (rows.isEmpty()) {
				List<String> head = new ArrayList<>(header);
				head.removeAll(List.of("STATUS", "ERRORS", "error"));
				rows.add(head);
			}
			for (List<String> row : result.subList(1, result.size())) {
				if (statusCol >= 0 && row.get(statusCol).equalsIgnoreCase(status)) {
					List<String> kept = new ArrayList<>();
					for (int i = 0; i < row.size(); i++) {
						if (i != statusCol && i != errorsCol) {
							kept.add(row.get(i));
						}
					}
					rows.add(kept);
				}
			}
		}
		return rows.isEmpty() ? null : StandIn.writeCsv(rows);
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args[1]);
		DataprepServer server = new DataprepServer(Integer.parseInt(args[0]), dir);
		new DataprepExportRoutes(server, dir);
		server.start();
		System.out.println(server.getUrl() + " ; trust store " + server.getTrustStore().getAbsolutePath() + " (password " + DataprepServer.PASSWORD + ")");
	}
}
