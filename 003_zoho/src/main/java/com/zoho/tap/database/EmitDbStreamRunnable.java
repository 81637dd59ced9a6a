/*
 * Fetches one database stream on a worker thread and writes it out as schema, state and record
 * messages. call opens its own connection and statement, runs the stream's query, writes a schema
 * and an initial state, writes the rows through JdbcTapUtil, then records the replication-key
 * value of the returned record and writes the final state. getResultSet may retry a table query as
 * SELECT * and then switch the shared DbStream to query-based, which changes the branch call takes
 * next. Resources are closed and a duration metric is emitted on success or failure.
 */
package com.zoho.tap.database;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.tap.util.TapUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmitDbStreamRunnable implements Callable {

	private JSONObject config;
	private JSONObject dataIntervalConfig;
	private DbStream dbDataObject;

	public EmitDbStreamRunnable(JSONObject config, DbStream dbDataObject) {
		this.config = config;
		this.dataIntervalConfig = null;
		this.dbDataObject = dbDataObject;
	}

	public EmitDbStreamRunnable(JSONObject config, JSONObject dataIntervalConfig, DbStream dbDataObject) {
		this.config = config;
		this.dataIntervalConfig = dataIntervalConfig;
		this.dbDataObject = dbDataObject;
	}

	@Override
	public Object call() throws Exception {
		long startTime = System.currentTimeMillis();
		JSONObject streamJson = dbDataObject.getStreamJson();
		JSONObject stateJson = dbDataObject.getStateJson();
		// The connection, statement and result set belong to this call and are closed in the
		// finally block.
		Connection conn = JdbcTapUtil.getDBConnection(config);
		setAutoCommit(conn);
		Statement stmt = JdbcTapUtil.getStatement(conn);
		setFetchSize(stmt);
		String replicationKey = null;
		ResultSet data = null;
		try {
			// Must run before the branch below, because a retry inside it can turn a table stream
			// query-based.
			data = getResultSet(stmt, dbDataObject.getQuery());
			String streamId;
			JSONArray selectedCols;
			// Streams without a schema are handled like query streams: the selected columns and
			// the schema are derived from the result set.
			if (dbDataObject.getIsQueryBased() || !streamJson.has("schema")) {
				// The stream key wins over tap_stream_id when both exist.
				streamId = streamJson.has("stream") ? streamJson.getString("stream")
						: streamJson.getString("tap_stream_id");
				selectedCols = JdbcTapUtil.getSelectedColumnsForQuery(dbDataObject.getQuery(), data,
						dbDataObject.getIsQueryBased());
				DPIOUtil.writeData(JdbcTapUtil.getSchemaJSON(streamId,
						JdbcTapUtil.getSchemaOfConstructedQuery(data, selectedCols, streamId).put("type", "schema")
								.put("selectedcols", selectedCols)));
				DPIOUtil.writeData(JdbcTapUtil.updateStateJSON(streamId, stateJson, null));
				// Here the replication key comes from the stream JSON; the table branch reads it
				// from metadata further down.
				replicationKey = streamJson.has("replication-key") ? streamJson.getString("replication-key") : null;
			} else {
				streamId = streamJson.getString("tap_stream_id");
				selectedCols = streamJson.getJSONArray("selectedcols");
				DPIOUtil.writeData(JdbcTapUtil.getSchemaJSON(streamId, streamJson));
				DPIOUtil.writeData(JdbcTapUtil.updateStateJSON(streamId, stateJson, null));
			}
			JSONObject recordJSON = JdbcTapUtil.writeRecordOfTable(data, selectedCols, streamId);
			// A null record JSON, or one without a record object, passes a null key value to the
			// state update.
			JSONObject recordObj = recordJSON == null ? null : recordJSON.optJSONObject("record");
			if (!dbDataObject.getIsQueryBased() && streamJson.has("metadata")) {
				replicationKey = JdbcTapUtil.getReplicationKey(streamJson.getJSONArray("metadata"));
				JdbcTapUtil.updateStateJSON(streamId, stateJson,
						recordObj == null ? null : String.valueOf(recordObj.opt(replicationKey)));
			} else {
				JdbcTapUtil.updateStateJSON(streamId, stateJson,
						recordObj == null ? null : String.valueOf(recordObj.opt(replicationKey)));
			}
			// Writes the state again after the key value has been recorded.
			DPIOUtil.writeData(JdbcTapUtil.updateStateJSON(null, stateJson, null));
		} catch (SQLException e) {
			throw JdbcTapUtil.getSQLException(e, null);
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		} finally {
			// If closing throws, that exception replaces any earlier one from the try block and
			// the metric below is skipped.
			try {
				if (data != null) {
					data.close();
				}
				stmt.close();
				conn.close();
			} catch (SQLException e) {
				throw JdbcTapUtil.getSQLException(e, null);
			}
			TapUtil.emitCounterMetric("record_fetch_duration", (System.currentTimeMillis() - startTime),
					"local_database", "table_fetch");
		}
		return null;
	}

	private ResultSet getResultSet(Statement stmt, String query) throws SQLException {
		ResultSet data;
		DPIOUtil.logError("Fetch size : " + stmt.getFetchSize());
		DPIOUtil.logError("Start of executing query : " + System.currentTimeMillis());
		DPIOUtil.logError("Given query : "+query);
		try {
			data = stmt.executeQuery(query);
		} catch (SQLException e) {
			DPIOUtil.logError(e);
			String errorMessage = e.getMessage();
			// Only table streams are retried, and only for an error text containing "Message:
			// Unrecognized name".
			if (errorMessage.contains("Message: Unrecognized name") && !dbDataObject.getIsQueryBased()) {
				// Example: "SELECT a, b FROM t WHERE x > 1" becomes "SELECT * FROM t WHERE x > 1".
				String updatedQuery = query.replaceAll("(?is)^\\s*SELECT\\s+[\\s\\S]*?\\s+FROM", "SELECT * FROM");
				DPIOUtil.logError("Updated query : "+updatedQuery);
				try {
					data = stmt.executeQuery(updatedQuery);
					// The stream is marked query-based only after the retry succeeds, so call then
					// takes its columns from the new result set.
					dbDataObject.setIsQueryBased(true);
					dbDataObject.setQuery(updatedQuery);
				} catch (SQLException ex) {
					DPIOUtil.logError(ex);
					// The original error is rethrown, not the retry's.
					throw e;
				}
			} else {
				throw e;
			}
		}
		DPIOUtil.logError("End of executing query : " + System.currentTimeMillis());
		return data;
	}

	private void setAutoCommit(Connection conn) {
		try {
			// A failure is only logged, so the fetch continues in the driver's current commit
			// mode.
			conn.setAutoCommit(false);
		} catch (SQLException e1) {
			DPIOUtil.logError(e1);
		}
	}

	private void setFetchSize(Statement stmt) {
		try {
			// A driver default of 0 is replaced by db.fetchSize, default 1000; a non-zero driver
			// value is kept.
			stmt.setFetchSize(stmt.getFetchSize() == 0 ? config.optInt("db.fetchSize", 1000) : stmt.getFetchSize());
		} catch (SQLException e1) {
			DPIOUtil.logError(e1);
		}
	}

}
