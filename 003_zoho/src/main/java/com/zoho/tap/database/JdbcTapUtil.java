/*
 * Static helpers for a JDBC-backed tap that turn catalog JSON into column selections, SQL text,
 * RECORD, SCHEMA and STATE JSON messages, and that map SQLExceptions to TapException codes.
 * Catalog streams are split by getSeparateCatalogForStreamAndQuery and reduced by
 * getSelectedTableAndColumn to a map whose entries carry "selectedcols". That map seeds the
 * bookmarks of getStateJSON, and the query builders fill config SQL templates from it.
 * writeRecordOfTable then emits rows through DPIOUtil while updateStateJSON records progress.
 * Metadata lookups treat the entry with an empty breadcrumb as table-level and entries with
 * breadcrumb ["properties", column] as column-level; the only static state is the logger.
 */
package com.zoho.tap.database;

import com.zoho.config.DPIOUtil;
import com.zoho.constants.CloudDbConstants;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.schema.ZSTapProperty;
import com.zoho.schema.ZSTapSchema;
import com.zoho.schema.ZSTapStream;
import com.zoho.tap.database.dbconnection.DBConnection;
import com.zoho.tap.database.dbconnection.DBConnectionType;
import com.zoho.tap.database.dbconnection.DirectDBConnection;
import com.zoho.tap.database.dbconnection.RedShiftSSHTunneledConnection;
import com.zoho.tap.database.dbconnection.SSHTunneledConnection;
import com.zoho.tap.database.dbconnection.SnowflakeConnection;
import com.zoho.tap.database.dbconnection.SocksProxyJDBCConnection;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing CloudDbConstants makes the database type ids, error codes and INVALID_GBQ_GRANT
 * usable here without qualification.
 */
public class JdbcTapUtil implements CloudDbConstants {
	/**
	 * Matched as a substring of the driver message in the MYSQL-family branch of getSQLException,
	 * before any error code is checked.
	 */
	public static final String COMMUNICATIONS_LINK_FAILURE = "Communications link failure";
	private static final Logger LOGGER = Logger.getLogger(JdbcTapUtil.class.getName());
	/**
	 * To update the state JSON with the current stream and, if given, the replication key value.
	 *
	 * @throws TapException
	 */
	public static JSONObject updateStateJSON(String currentStream, JSONObject prevState, String replicationVal) throws TapException {
		// Mutates prevState in place and returns that same object. A null stream is stored as
		// JSONObject.NULL so the "currently_syncing" key stays present.
		try {
			prevState.put("currently_syncing", currentStream != null ? currentStream : JSONObject.NULL);
			// The literal "null" is skipped as well as a real null, so a value produced by
			// String.valueOf(null) never becomes a bookmark. The bookmark object for currentStream
			// must already exist under value.bookmarks, otherwise getJSONObject throws and the
			// caller gets JSON_FORMAT_EXCEPTION.
			if (replicationVal != null && !replicationVal.equals("null")) {
				prevState.getJSONObject("value").getJSONObject("bookmarks").getJSONObject(currentStream).put("replication-key-value", replicationVal);
			}
			return prevState;
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		}
	}
	
	
	/**
	 * To get the <code>Statement</code> instance for the corresponding <code>Connection</code>
	 * provided
	 *
	 * @param connection - JDBC Connection instance
	 * @return Statement instance for corresponding Connection.
	 * @throws TapException - in case of error occurred while creating Statement instance.
	 */
	public static Statement getStatement(Connection connection) throws TapException {
		try {
			return connection.createStatement();
		} catch (SQLException e) {
			// No config is passed, so getSQLException skips every database-specific branch and
			// classifies only through the exception's cause chain.
			throw getSQLException(e, null);
		}
	}

	/**
	 * Builds a SCHEMA message whose properties hold only the selected columns, in "selectedcols"
	 * order. Each selected name must exist under schema.properties or a JSONException becomes
	 * JSON_FORMAT_EXCEPTION.
	 */
	public static JSONObject getSchemaJSON(String streamName, JSONObject streamJSON) throws TapException {
		try {
			JSONObject toReturn = new JSONObject();
			toReturn.put("type", "schema");
			toReturn.put("stream", streamName);
			JSONObject schema = new JSONObject();
			JSONArray selectedCols = streamJSON.getJSONArray("selectedcols");
			schema.put("properties", new JSONObject());
			for (int i = 0; i < selectedCols.length(); i++) {
				schema.getJSONObject("properties").put(selectedCols.getString(i), streamJSON.getJSONObject("schema").getJSONObject("properties").getJSONObject(selectedCols.getString(i)));
			}
			toReturn.put("schema", schema);	
			return toReturn;
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		}
	}

	/**
	 * Writes one RECORD message per row as soon as it is read and returns the last one built, or
	 * null when the result set is empty. Result column i (1-based) is named selectedColumns[i-1],
	 * so the list must match the query's column order and be at least as long. Example: row (5,
	 * "a") with ["id","name"] gives
	 * {"type":"RECORD","stream":streamId,"record":{"id":"5","name":"a"}}.
	 */
	public static JSONObject writeRecordOfTable(ResultSet data, JSONArray selectedColumns, String streamId) throws TapException {
		try {
			JSONObject recordJSON = null;
			data.getMetaData().getColumnCount();
			DPIOUtil.logError("Start fetching data from result set : "+ System.currentTimeMillis() );
			while (data.next()) {
				recordJSON = new JSONObject();
				recordJSON.put("type", "RECORD");
				recordJSON.put("stream", streamId);
				JSONObject record = new JSONObject();
				for (int i = 1; i <= data.getMetaData().getColumnCount(); i++) {
					// Every value is read with getString, so numbers arrive as strings. A SQL NULL
					// yields a Java null, and org.json's put with a null value leaves the key out
					// of the record.
					record.put(selectedColumns.getString(i - 1), data.getString(i));
				}
				recordJSON.put("record", record);
				DPIOUtil.writeData(recordJSON);
			}
			DPIOUtil.logError("End fetching data from result set : "+ System.currentTimeMillis());
			return recordJSON;
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		} catch (SQLException e) {
			throw getSQLException(e, null);
		}
	}
	
	/**
	 * Streams with a "query" key go to "queryBased" and all others to "streamBased"; the input
	 * order is kept inside each list.
	 */
	public static JSONObject getSeparateCatalogForStreamAndQuery(JSONArray catalogStreams) throws TapException {
		try {
			JSONObject combinedCatalog = new JSONObject();
			combinedCatalog.put("streamBased", new JSONArray());
			combinedCatalog.put("queryBased", new JSONArray());
			for(int i = 0; i < catalogStreams.length(); i++)
			{
				if(catalogStreams.getJSONObject(i).has("query")) {
					combinedCatalog.getJSONArray("queryBased").put(catalogStreams.getJSONObject(i));
				} else {
					combinedCatalog.getJSONArray("streamBased").put(catalogStreams.getJSONObject(i));
				}
			}
			return combinedCatalog;
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		}
	}
	
	/**
	 * Picks the connection class from the integer "dbconnectiontype" (default 0); any type other
	 * than the four listed cases gets a DirectDBConnection.
	 */
	public static DBConnection getDBConnection(JSONObject config) throws TapException {
		try {
			DBConnectionType dbConnectionType = DBConnectionType.getDBConnectionTypeFromId(config.optInt("dbconnectiontype", 0));
			switch (dbConnectionType) {
				case REDSHIFTSSHTUNNELEDCONNECTION:
					return new RedShiftSSHTunneledConnection(config);
				case SSHTUNNELEDCONNECTION:
					return new SSHTunneledConnection(config);
				case SOCKSPROXYJDBCCONNECTION:
					return new SocksProxyJDBCConnection(config);
				case SNOWFLAKEJDBCCONNECTION:
					return new SnowflakeConnection(config);
				default:
					return new DirectDBConnection(config);
			}

		} catch (JSONException e) {
			throw new TapException(TapError.INVALID_CONFIG_PASSED, e);
		} catch (SQLException sqlEx) {
			// The config is passed along so constructor failures get the database-specific
			// classification of getSQLException.
			throw getSQLException(sqlEx, config);
		} catch (TapException e) {
			// Rethrown as is; without this catch the generic Exception branch below would rewrap
			// it as INTERNAL_ERROR.
			throw e;
		} catch (Exception e) {
			throw new TapException(TapError.INTERNAL_ERROR, e);
		}
	}
	
	/**
	 * To register the driver class when no driver is registered yet for the given JDBC URL.
	 *
	 * @throws TapException - in case of error occurred while registering SQLDriver.
	 */
	private static void registerSQLDriver(String driverClassName, String jdbcUrl) throws TapException {
		try {
			// Loading the class first runs its static initializer before DriverManager is asked.
			Class.forName(driverClassName);
			boolean isDriverRegistered;
			Driver driver;
			try {
				// DriverManager.getDriver throws SQLException when no registered driver accepts
				// the URL; that case counts as not registered, so a new instance is created and
				// registered only then.
				isDriverRegistered = DriverManager.getDriver(jdbcUrl) != null;
			} catch (Exception ex) {
				isDriverRegistered = false;
			}
			if (!isDriverRegistered) {
				driver = (Driver) Class.forName(driverClassName).newInstance();
				DriverManager.registerDriver(driver);
			}
		} catch (Exception e) {
			throw new TapException(TapError.DATABASE_CONNECTOR_CLASS_NOT_FOUND, e);
		}
	}

	/**
	 * To get corresponding TapException for the SQLException.
	 *
	 * @param sqlEx - SQLException
	 * @param config - config
	 * @return - TapException
	 * @throws TapException - in case of error occurred JSONException while extracting DB properties from config
	 */
	public static TapException getSQLException(SQLException sqlEx, JSONObject config) throws TapException {
		// Returns the mapped exception rather than throwing it; it throws only when servicename,
		// database_type or username hold values of the wrong type. Classification runs in three
		// stages. A database-type branch comes first; some branches always return, while others
		// fall through. Next comes a walk of the cause chain by exception class and message. A
		// generic error is the last resort.
		Integer dbType, serviceName = null;
		dbType = null;
		String userName = null;
		if(config != null) {
			try {
				if(config.has("servicename")) {
					serviceName = config.getInt("servicename");
				}
				if(config.has("database_type")) {
					dbType = config.getInt("database_type");
				}
				if(config.has("username")) {
					userName = config.getString("username");
				}
			} catch (JSONException e) {
				throw new TapException(TapError.INVALID_CONFIG_PASSED, e);
			}
		}
		LOGGER.log(Level.INFO, "Exception occurred while connecting to cloud db::{0}", sqlEx.getMessage());
		String errMsg = sqlEx.getMessage();
		int errCode = sqlEx.getErrorCode();
		// When there is no direct cause, the SQLException iterator is used; its first element is
		// sqlEx itself, so the cause walk below then starts at sqlEx.
		Throwable th = sqlEx.getCause();
		if (th == null) {
			Iterator<Throwable> throwableIterator = sqlEx.iterator();
			if (throwableIterator.hasNext()) {
				th = throwableIterator.next();
			}
		}
		if(dbType != null) {
			if (dbType == ORACLE) {
				// For the ORACLE type only error code 17002 gets its own error. Every other error
				// returns CONNECTION_ESTABLISH_ERROR, so the cause walk never runs for this type.
				if (17002 == errCode) {
					return new TapException(TapError.DB_CONN_ERR_ORCL_IOEXP, th, sqlEx.getMessage());
				}
				return new TapException(TapError.CONNECTION_ESTABLISH_ERROR, th, sqlEx.getMessage());
			}else if ((dbType == SQLSERVER)||(dbType == AZURESQLDATABASE)|| (dbType == AZURESQLWAREHOUSE)) {
				// The three SQL Server-family types map three known codes; any other code still
				// returns the general error.
				if(errCode==SQLSERVER_LOGIN_ERROR) {
					 return new TapException(TapError.DB_CONN_ERR_LOGIN,th,sqlEx.getMessage());
				 }else if(errCode==SQLSERVER_DB_DOES_NOT_EXIST) {
					 return new TapException(TapError.DB_CONN_ERR_DB_NOT_PRESENT,th,sqlEx.getMessage());
				 } else if (errCode == SQLSERVER_DB_CURRENTLY_NOT_AVAILABLE) {
					 return new TapException(TapError.DB_CURRENTLY_UNAVAILABLE, th, sqlEx.getMessage());
				 }
				 return new TapException(TapError.CONNECTION_ESTABLISH_ERROR, th, sqlEx.getMessage());
			} else if ((dbType == POSTGRESQL) || (dbType == REDSHIFTDB) || (dbType == HEROKUPOSTGRESQL) || (dbType == AURORAPGSQL) || (dbType == GREENPLUM)) {
				return new TapException(TapError.CONNECTION_ESTABLISH_ERROR, th, sqlEx.getMessage());
			} else if ((dbType==MYSQL)||(dbType==MARIADB)||(dbType==AURORAMYSQL)||(dbType==MEMSQL)) {
				// The message check runs before the error codes. MYSQL_LOGIN_ERROR replaces the
				// driver text with a message naming the configured user, which reads "null" when
				// no username was configured. Unmatched codes fall through to the cause walk.
				if (errMsg.contains(COMMUNICATIONS_LINK_FAILURE)) {
					return new TapException(TapError.DB_CONN_ERR_SOCK_ERROR, th, sqlEx.getMessage());
				} else if (errCode == MYSQL_LOGIN_ERROR) {
					errMsg = "Access denied for user " + userName;
					return new TapException(TapError.DB_CONN_ERR_LOGIN, th, errMsg);
				} else if (errCode == MYSQL_DB_DOES_NOT_EXIST) {
					return new TapException(TapError.DB_CONN_ERR_DB_NOT_PRESENT, th, sqlEx.getMessage());
				}
			}
			else if(dbType==ATHENADB){
				// Only the two listed ATHENADB codes return here; other errors fall through to the
				// cause walk.
				if (errCode == ATHENA_AWSREGION_ERROR) {
					return new TapException(TapError.ATHENA_AWSREGION_NOTFOUND, th, sqlEx.getMessage());
				}
				if(errCode==ATHENA_LOGIN_ERROR) {
						return new TapException(TapError.ATHENA_DB_CONN_ERR_LOGIN, th, sqlEx.getMessage());
				}
			}
			else if(dbType == BIGQUERY){
				final String message = sqlEx.getMessage();
				String errorMessage = message;
				try {
					// Parses the text from the first "{" onward as JSON and prefers "message" over
					// "error_description". Example: "Failed: {\"error_description\":\"Bad
					// grant\"}" yields "Bad grant". Having no brace, invalid JSON or a null
					// message all end in the catch, which keeps the whole driver message.
					String errorString = "{"+message.split("\\{", 2)[1];
					JSONObject errorObj = new JSONObject(errorString);
					if(errorObj.has("message")){
						errorMessage = errorObj.getString("message");
					}
					else if(errorObj.has("error_description")){
						errorMessage = errorObj.getString("error_description");
					}
				}
				catch (Exception e){
					errorMessage = sqlEx.getMessage();
				}
				final String finalErrorMessage = errorMessage;
				// The extracted message must equal an INVALID_GBQ_GRANT entry ignoring case; a
				// null or empty message never matches.
				Predicate<String> equalIgnoreCasePredicate = msg -> (finalErrorMessage != null && !finalErrorMessage.isEmpty()) && msg.equalsIgnoreCase(finalErrorMessage);
				TapError tapError;
				// The project-id code wins over the grant check, and this branch always returns,
				// carrying the extracted message rather than the raw one.
				if (errCode == BIGQUERY_PROJECTID_ERROR){
					tapError = TapError.BIGQUERY_PROJECT_NOTFOUND;
				} else if(INVALID_GBQ_GRANT.stream().anyMatch(equalIgnoreCasePredicate)) {
                    tapError =  TapError.BIGQUERY_INVALID_GRANT_EXCEPTION;
                } else {
                    tapError =  TapError.BIGQUERY_EXCEPTION;
                }
				return new TapException(tapError, th, errorMessage);
			}else if (dbType == SNOWFLAKEDB) {
				if (errCode == SNOWFLAKE_LOGIN_ERROR) {
					// Within SNOWFLAKE_LOGIN_ERROR, a message containing that code text is
					// reported as a connect error instead of a login error; other Snowflake errors
					// fall through.
					if (errMsg.contains("Error code: 390420")) {
						return new TapException(TapError.DB_CONN_ERR_CONNECT_ERROR, th, sqlEx.getMessage());
					}
					return new TapException(TapError.DB_CONN_ERR_LOGIN, th, sqlEx.getMessage());
				}
			}else if(dbType == EXASOL){
				return new TapException(TapError.CONNECTION_ESTABLISH_ERROR, th, sqlEx.getMessage());
			}else {
				// Types without their own branch return the general error only when the id lies in
				// 0..34 inclusive; any other id continues to the cause walk.
				if (dbType >= 0 && dbType <= 34) {
					return new TapException(TapError.CONNECTION_ESTABLISH_ERROR, th, sqlEx.getMessage());
				}
			}
		}
		
		// Walks the cause chain from th downward. errMsg is overwritten at each level, so after
		// the loop it holds the message of the deepest throwable examined.
		while(th!=null) {
			 errMsg = th.getMessage();
			 if(th instanceof UnknownHostException) {
				 // An UnknownHostException is classified only when "servicename" was configured;
				 // otherwise the walk moves on to the next cause.
				 if(serviceName != null) {
					 if(serviceName == AMAZONATHENA) {
	                        return new TapException(TapError.UNKNOWN_S3OUTPUTLOCATION_ERROR);
	                  }else if(serviceName == SNOWFLAKE){
	                	 return new TapException(TapError.UNKNOWN_ACCOUNTNAME_ERROR);
	                 }else {
	                        return new TapException(TapError.UNKNOWN_DBHOST_ERROR);
	                 }
				 }
			 }else if(th instanceof ConnectException){
				 if(errMsg.equalsIgnoreCase("Connection refused")) {
					 // "Connection refused" is mapped only for a known dbType outside the listed
					 // PostgreSQL-family types; "Connection timed out" is mapped for every type.
					 if(dbType != null && dbType != POSTGRESQL &&
							 dbType != REDSHIFTDB &&
							 dbType != HEROKUPOSTGRESQL &&
							 dbType != AURORAPGSQL) {
						 return new TapException(TapError.DB_CONN_ERR_CONN_REFUSED,th,sqlEx.getMessage());
					 }
				 } else if(errMsg.equalsIgnoreCase("Connection timed out")) {
					 return new TapException(TapError.DB_CONN_ERR_CONN_TIMEOUT,th,sqlEx.getMessage());
				}
			 }else if(th instanceof NoRouteToHostException){
	            if(errMsg.equalsIgnoreCase("No route to host")){
	            	return new TapException(TapError.DB_CONN_ERR_NOROUTETOHOST,th,sqlEx.getMessage());
	            }
			 }else if((th instanceof SocketTimeoutException) && (dbType != null && dbType == DB2)) {
				 return new TapException(TapError.DB_CONN_ERR_ORCL_IOEXP,th,sqlEx.getMessage());
			 }else if((th instanceof SocketTimeoutException) && (errMsg.equalsIgnoreCase("connect timed out"))){
	            return new TapException(TapError.DB_CONN_ERR_SOCK_TIMEOUT,th,sqlEx.getMessage());
	         }
			 th = th.getCause();
		}
		LOGGER.log(Level.INFO, "Error occurred while connecting to cloud db", sqlEx);
		// Example: no config and no cause, so th is sqlEx and the walk sets errMsg to its message,
		// giving CONNECTION_ESTABLISH_ERROR. The no-message error applies only when the last
		// message seen is null.
		if (errMsg != null) {
			return new TapException(TapError.CONNECTION_ESTABLISH_ERROR, sqlEx, errMsg);
		} else {
			return new TapException(TapError.UNABLE_TO_CONNECT_DATABASE, sqlEx);
		}
	}
	
	
	/**
	 * Builds a fresh STATE message from the getSelectedTableAndColumn map. Streams with metadata
	 * are bookmarked under "tap_stream_id" and get their replication method. INCREMENTAL streams
	 * also get the "replication-key" that getIncrementalSyncQuery later requires. Streams without
	 * metadata are bookmarked under "table_name" with a NULL method.
	 */
	public static JSONObject getStateJSON(String currentStream, JSONObject selectedTableAndCols) throws TapException {
		try {
			JSONObject toReturn = new JSONObject();
			JSONObject bookmarks = new JSONObject();
			Iterator selectedTableIterator = selectedTableAndCols.keys();
			while (selectedTableIterator.hasNext()) {
				String streamKey = String.valueOf(selectedTableIterator.next());
				JSONObject stream = new JSONObject();
				if (selectedTableAndCols.getJSONObject(streamKey).has("metadata")) {
					String replicationMethod = getReplicationMethod(selectedTableAndCols.getJSONObject(streamKey).optJSONArray("metadata"));
					stream.put("last_replication_method", replicationMethod != null ? replicationMethod : JSONObject.NULL);
					if ("INCREMENTAL".equals(replicationMethod)) {
						stream.put("replication-key", getReplicationKey(selectedTableAndCols.getJSONObject(streamKey).getJSONArray("metadata")));
					}
					bookmarks.put(selectedTableAndCols.getJSONObject(streamKey).getString("tap_stream_id"), stream);
				} else {
					stream.put("last_replication_method", JSONObject.NULL);
					bookmarks.put(selectedTableAndCols.getJSONObject(streamKey).getString("table_name"), stream);
				}
			}
			toReturn.put("type", "STATE");
			toReturn.put("currently_syncing", currentStream != null ? currentStream : JSONObject.NULL);
			toReturn.put("value", new JSONObject().put("bookmarks", bookmarks));
			return toReturn;
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		}
	}
	
	
	
	/**
	 * Returns the replication method of the first empty-breadcrumb entry, or null when that entry
	 * lacks it, no such entry exists, or the array itself is null.
	 */
	public static String getReplicationMethod(JSONArray metaData) throws TapException {
		if (metaData == null) {
			return null;
		}
		try {
			for (int i = 0; i < metaData.length(); i++) {
				if (metaData.getJSONObject(i).getJSONArray("breadcrumb").length() == 0) {
					return metaData.getJSONObject(i).getJSONObject("metadata").has("replication-method") ? metaData.getJSONObject(i).getJSONObject("metadata").getString("replication-method") : null;
				}
			}
			return null;
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		}
	}

	
	/**
	 * Same lookup as getReplicationMethod but for "replication-key". There is no null check here,
	 * so the caller must pass an existing array.
	 */
	public static String getReplicationKey(JSONArray metaData) throws TapException {
		try {
			for (int i = 0; i < metaData.length(); i++) {
				if (metaData.getJSONObject(i).getJSONArray("breadcrumb").length() == 0) {
					return metaData.getJSONObject(i).getJSONObject("metadata").has("replication-key") ? metaData.getJSONObject(i).getJSONObject("metadata").getString("replication-key") : null;
				}
			}
			return null;
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		}
	}

	
	/**
	 * Each array element becomes a bookmark keyed by its "stream" value. Only the replication
	 * method is recorded, never a replication key.
	 */
	public static JSONObject getStateJSONForQuery(String streamId, JSONArray stream) throws TapException {
		try {
			JSONObject stateJson = new JSONObject();
			stateJson.put("type", "STATE");
			stateJson.put("currently_syncing", streamId);
			stateJson.put("value", new JSONObject().put("bookmarks", new JSONObject()));
			for (int i=0; i < stream.length(); i++) {
				String tableName = stream.getJSONObject(i).getString("stream");
				stateJson.getJSONObject("value").getJSONObject("bookmarks").put(tableName, new JSONObject().put("last_replication_method", stream.getJSONObject(i).has("replication-method") ? stream.getJSONObject(i).opt("replication-method") : JSONObject.NULL));
			}
			return stateJson;
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		}
	}
	
	/**
	 * Streams with metadata are kept only when selected at table level, keyed by "stream", with
	 * columns taken from the metadata. Streams without metadata are always kept, keyed by
	 * "tap_stream_id", with columns read live from the database through getColNames. Each kept
	 * stream is copied through a toString round trip, so the input array is not modified.
	 */
	public static JSONObject getSelectedTableAndColumn(JSONArray streams, JSONObject config) throws TapException {
		try {
			JSONObject toReturn = new JSONObject();
			for (int i = 0; i < streams.length(); i++) {
				JSONObject stream = streams.getJSONObject(i);
				if (stream.has("metadata")) {
					JSONArray metaData = stream.getJSONArray("metadata");
					if (isTableSelected(metaData)){
							JSONObject modStream = new JSONObject(stream.toString());
							modStream.put("selectedcols", getSelectedColumns(metaData));
							toReturn.put(stream.getString("stream"), modStream);
					}
				} else {
					String streamName = stream.getString("table_name");
					JSONArray colNames = getColNames(streamName, config);
					JSONObject modStream = new JSONObject(stream.toString());
					// When no columns were found, put appends "*" to that same empty array, so the
					// query later selects every column.
					modStream.put("selectedcols", colNames.length() > 0 ? colNames: colNames.put("*"));
					toReturn.put(stream.getString("tap_stream_id"), modStream);
				}
			}
			return toReturn;
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		}
	}
	
	
	/**
	 * Opens a connection for each call and closes it in the finally block. "TABLE_TYPE" must be a
	 * comma-separated list of table types. A "schema.table" name is reduced to the table part, and
	 * for BIGQUERY the prefix becomes the schema pattern; names with other dot counts are used
	 * unchanged. Lookup failures inside the try are only logged and return an empty array.
	 */
	private static JSONArray getColNames(String tblName, JSONObject config) throws TapException, JSONException {
		JSONArray colNames = new JSONArray();
        Connection conn = getDBConnection(config);
        String tableType = config.getString("TABLE_TYPE");
        String[] tableTypes = tableType.split(",");
        Integer dbType = null;
        ResultSet resultSet = null;
        String schemaPattern = config.optString("schemapattern", null);
		if(config.has("database_type")) {
			dbType = config.getInt("database_type");
		}
        if(tblName.contains(".")){
            String[] tableNames = tblName.split("\\.");
            if(tableNames.length == 2){
                tblName = tableNames[1];
                if(dbType != null && BIGQUERY == dbType){
                    schemaPattern = tableNames[0];
                }
            }
        }
        try {
            DatabaseMetaData databaseMetaData = conn.getMetaData();
            String catalog = config.optString("TABLE_CATALOG", null);
            resultSet = databaseMetaData.getTables(catalog, schemaPattern, tblName, tableTypes);
            // Only the first matching table row is used.
            if(resultSet.next()) {
                // Falls back to TABLE_CAT for drivers that report no schema for the table.
                String schema = resultSet.getString("TABLE_SCHEM") != null ? resultSet.getString("TABLE_SCHEM") : resultSet.getString("TABLE_CAT");
                String tblname = resultSet.getString("TABLE_NAME");
                // For BIGQUERY with a catalog configured, a row whose catalog and schema both
                // differ from the request is logged and skipped, leaving the column list empty.
                if(dbType != null && BIGQUERY == dbType && catalog != null
						&& (!catalog.equals(resultSet.getString("TABLE_CAT")) && !schemaPattern.equals(resultSet.getString("TABLE_SCHEM")))){
					String errorMessage = "Skipping table " + tblname + " from the schema " + resultSet.getString("TABLE_SCHEM") + " in the catalog " + resultSet.getString("TABLE_CAT");
					DPIOUtil.logError(errorMessage);
				}else {
					List<String> columns = JdbcTapUtil.getColumns(databaseMetaData, catalog, schema, tblName, null, dbType);
					colNames = new JSONArray(columns);
				}
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while fetching column names of cloud db::{0}", e.getMessage());
        } finally {
        	try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (SQLException e) {
				LOGGER.log(Level.INFO, e.getMessage(), e);
			}
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
				LOGGER.log(Level.INFO, e.getMessage(), e);
            }
        }
		return colNames;
	}
	/**
	 * True only when the table-level entry has "selected" set to true; a missing entry or key
	 * yields false.
	 */
	public static boolean isTableSelected(JSONArray metaData) throws TapException {
		try {
			for (int i = 0; i < metaData.length(); i++) {
				if (metaData.getJSONObject(i).getJSONArray("breadcrumb").length() == 0) {
					return metaData.getJSONObject(i).getJSONObject("metadata").has("selected") && metaData.getJSONObject(i).getJSONObject("metadata").getBoolean("selected");
				}
			}
			return false;
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		}
	}

	
	/**
	 * Collects names from breadcrumbs ["properties", name] in metadata order. "automatic" columns
	 * are always included. "available" ones are included when "selected" or "selected-by-default"
	 * is true, so selected=false with selected-by-default=true still counts. Every other inclusion
	 * value is left out. Each column entry must carry "inclusion" or JSON_FORMAT_EXCEPTION is
	 * thrown.
	 */
	public static JSONArray getSelectedColumns(JSONArray metaData) throws TapException {
		try {
			JSONArray toReturn = new JSONArray();
			for (int i = 0; i < metaData.length(); i++) {
				if (metaData.getJSONObject(i).getJSONArray("breadcrumb").length() != 0) {
					if ("properties".equals(metaData.getJSONObject(i).getJSONArray("breadcrumb").getString(0))) {
						String columnName = metaData.getJSONObject(i).getJSONArray("breadcrumb").getString(1);
						if ("automatic".equals(metaData.getJSONObject(i).getJSONObject("metadata").getString("inclusion"))) {
							toReturn.put(columnName);
						} else if ("available".equals(metaData.getJSONObject(i).getJSONObject("metadata").getString("inclusion")) && ((metaData.getJSONObject(i).getJSONObject("metadata").has("selected") && metaData.getJSONObject(i).getJSONObject("metadata").getBoolean("selected")) || (metaData.getJSONObject(i).getJSONObject("metadata").has("selected-by-default") && metaData.getJSONObject(i).getJSONObject("metadata").getBoolean("selected-by-default")))) {
							toReturn.put(columnName);
						}
					}
				}
			}
			return toReturn;
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		}
	}

	
	public static String getIncrementalSyncQuery(JSONObject config, JSONObject stream, String schemaName, JSONObject state) throws TapException {
		try {
			StringBuilder selectQuery = new StringBuilder().append(JdbcTapUtil.getSelectQuery(config, stream));
			String streamName = stream.getString("tap_stream_id");
			// Without a bookmark the plain full-table query is returned. With one,
			// "replication-key" must be present or the lookup fails.
			if (state != null && state.getJSONObject("value").getJSONObject("bookmarks").has(streamName)) {
				JSONObject streamState = state.getJSONObject("value").getJSONObject("bookmarks").getJSONObject(streamName);
				String replicationKey = streamState.getString("replication-key");
				if (streamState.has("replication-key-value")) {
					String replicationValue = String.valueOf(streamState.get("replication-key-value"));
					// Example: key "id" with stored value 42 appends " WHERE id > 42 ORDER BY id";
					// a value "abc" becomes 'abc'. Without a stored value only the ORDER BY is
					// added, so the first run reads everything in key order.
					selectQuery.append(" WHERE ").append(replicationKey).append(" > ").append(toSqlLiteral(replicationValue));
				}
				selectQuery.append(" ORDER BY ").append(replicationKey);
			}
			return selectQuery.toString();
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		}
	}
	
	
	/**
	 * "fetch_based_on_column_name" uses "|" between OR groups and "&" between ANDed columns inside
	 * one group. Each column is wrapped by the COLUMN_NAME template and then by
	 * TO_TIMESTAMP_CONVERSION_FUNCTION. The range includes the start and excludes the end.
	 * Example: "a&b|c", conversion "TS(<COLUMN_NAME>)", start 100, end 200 gives WHERE ((TS(a) >=
	 * 100 AND TS(a) < 200) AND (TS(b) >= 100 AND TS(b) < 200)) OR (TS(c) >= 100 AND TS(c) < 200).
	 */
	public static String getSelectQueryWithDataIntervals(JSONObject config, JSONObject stream, JSONObject dataIntervalConfig) throws TapException, JSONException {

		StringBuilder selectQuery = new StringBuilder().append(JdbcTapUtil.getSelectQuery(config, stream));
		String colName = dataIntervalConfig.getString("fetch_based_on_column_name");
		// The casts need "start_time" and "end_time" to be stored as Long objects; any other
		// number type throws ClassCastException.
		Long fromTime = (Long) dataIntervalConfig.get("start_time");
		Long toTime = (Long) dataIntervalConfig.get("end_time");
		String dateFormat = config.getString("TO_TIMESTAMP_CONVERSION_FUNCTION");
		String columnRegex = config.has("COLUMN_NAME") ? config.getString("COLUMN_NAME") : "<COLUMN_NAME>";

		Function<String, String> colCondition = col -> {
			col = col.trim();
			final String lowerBoundary = String.valueOf(fromTime), upperBoundary = String.valueOf(toTime);
			// String.replace is literal, so unlike getSelectQuery no "$" escaping is needed here.
			String colExpression = dateFormat.replace("<COLUMN_NAME>", columnRegex.replace("<COLUMN_NAME>", col));
			return "(" + colExpression + " >= " + lowerBoundary + " AND " + colExpression + " < " + upperBoundary + ")";
		};

		StringBuilder whereClause = new StringBuilder(" WHERE ");
		String[] orGroups = colName.split("\\|");
		for (int i = 0; i < orGroups.length; i++) {
			String group = orGroups[i];
			String[] andColumns = group.split("&");
			if (andColumns.length > 1) {
				// Handle AND logic: col1 AND col2 AND ...
				whereClause.append("(");
				for (int j = 0; j < andColumns.length; j++) {
					if (j > 0) {
						whereClause.append(" AND ");
					}
					whereClause.append(colCondition.apply(andColumns[j]));
				}
				whereClause.append(")");
			} else {
				// Single column in this OR group
				whereClause.append(colCondition.apply(group));
			}

			if (i < orGroups.length - 1) {
				whereClause.append(" OR ");
			}
		}

		selectQuery.append(whereClause);
		return selectQuery.toString();

	}
	
	
	/**
	 * Returns the table-level "schema-name" or null, using the same first-empty-breadcrumb rule as
	 * the other metadata lookups.
	 */
	public static String getSchemaName(JSONArray metaData) throws TapException {
		try {
			for (int i = 0; i < metaData.length(); i++) {
				if (metaData.getJSONObject(i).getJSONArray("breadcrumb").length() == 0) {
					return metaData.getJSONObject(i).getJSONObject("metadata").has("schema-name") ? metaData.getJSONObject(i).getJSONObject("metadata").getString("schema-name") : null;
				}
			}
			return null;
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		}
	}

	
	public static String getFullTableSyncQuery(JSONObject config, JSONObject stream, String schemaName) throws TapException {
		return JdbcTapUtil.getSelectQuery(config, stream);
	}
	
	/**
	 * Fills the SELECT_TABLE_QUERY template: <COLUMNS_NAME> gets the selected columns, each
	 * wrapped by the COLUMN_NAME template when one is configured ("*" is never wrapped).
	 * <TABLENAME> and optionally <SCHEMANAME> and <DATABASENAME> get the names. An empty column
	 * list becomes "*".
	 */
	private static String getSelectQuery(JSONObject config, JSONObject stream) throws TapException {
		try {
			String columnRegex = null;
			if(config.has("COLUMN_NAME")) {
				columnRegex = config.getString("COLUMN_NAME");
			}
			StringBuilder columnNames = new StringBuilder();
			final JSONArray selectedCols = stream.getJSONArray("selectedcols");
			for (int i = 0; i < selectedCols.length(); i++) {
				String columnName = selectedCols.getString(i);
				if(columnRegex != null && (!columnName.equals("*"))) {
					// replaceAll reads "$" in a replacement as a group reference, so every
					// inserted value is escaped first.
					columnNames.append(columnRegex.replaceAll("<COLUMN_NAME>", JdbcTapUtil.escapeRegexReplacementParam(columnName)));
				} else {
					columnNames.append(selectedCols.getString(i));
				}
				if (i != selectedCols.length() - 1) {
					columnNames.append(",");
				}
			}
			// Escaped again because the joined list is itself a replaceAll replacement further
			// down; the escape above only protected the inner wrap.
			columnNames = new StringBuilder(JdbcTapUtil.escapeRegexReplacementParam(columnNames.toString()));
			String databaseName = null;
			final String tableName = stream.getString("table_name");
			if(config.has("databasename")) {
				databaseName = config.getString("databasename");
			}
			String[] tblNamewithSchema = tableName.split("\\.");
			String query = config.getString("SELECT_TABLE_QUERY");
			// When the split does not give exactly two parts, only the first part fills
			// <TABLENAME>, which is the whole name when there is no dot.
			if(tblNamewithSchema.length != 2) {
				query = query.replaceAll("<TABLENAME>", JdbcTapUtil.escapeRegexReplacementParam(tblNamewithSchema[0]));
			} else if(config.has("SELECT_TABLE_QUERY_WITH_SCHEMA")) {
				query = config.getString("SELECT_TABLE_QUERY_WITH_SCHEMA");
				query = query.replaceAll("<SCHEMANAME>", JdbcTapUtil.escapeRegexReplacementParam(tblNamewithSchema[0]));
				query = query.replaceAll("<TABLENAME>", JdbcTapUtil.escapeRegexReplacementParam(tblNamewithSchema[1]));
			} else if(databaseName != null && query.contains("<DATABASENAME>") && databaseName.equals(tblNamewithSchema[0])){
				query = query.replaceAll("<TABLENAME>", JdbcTapUtil.escapeRegexReplacementParam(tblNamewithSchema[1]));
			} else {
				query = query.replaceAll("<TABLENAME>", JdbcTapUtil.escapeRegexReplacementParam(tblNamewithSchema[0] + "." + tblNamewithSchema[1]));
			}
			if((columnNames != null) && (columnNames.length() > 0)) {
				query = query.replaceAll("<COLUMNS_NAME>", columnNames.toString());
			} else {
				query = query.replaceAll("<COLUMNS_NAME>", "*");
			}
			if(databaseName != null && query.contains("<DATABASENAME>")){
				query = query.replaceAll("<DATABASENAME>", JdbcTapUtil.escapeRegexReplacementParam(databaseName));
			}
            return query;
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		}
	}
	
	
	/**
	 * Plain integers and decimals such as "-3.5" stay unquoted. Anything else, including "1e5" or
	 * ".5", is quoted with embedded quotes doubled, so O'Brien becomes 'O''Brien'.
	 */
	private static String toSqlLiteral(String value) {
		if (Pattern.matches("-?\\d+(\\.\\d+)?", value)) {
			return value;
		}
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Prefixes each "$" with a backslash; no other character is changed.
	 */
	private static String escapeRegexReplacementParam(String tblName) {
		if(tblName.contains("$")) {
			tblName = tblName.replace("$", "\\$");
		}
		return tblName;
	}

	
	/**
	 * Returns a name for each result column in column order, forming the positional list that
	 * writeRecordOfTable and getSchemaOfConstructedQuery read.
	 */
	public static JSONArray getSelectedColumnsForQuery(String query, ResultSet resultSet, boolean isQueryBased) throws TapException {
		try {
			List<String> columnList = new ArrayList<>();
			for(int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++)
			{
				String columnName = resultSet.getMetaData().getColumnLabel(i);
				// For a query-based SELECT ... FROM, labels get the source table name and "_" as a
				// prefix, for example "orders_id". Columns with no reported table are deduplicated
				// instead: labels id, id, id become id, id_1, id_2. Other queries keep raw labels,
				// duplicates included.
				if(isQueryBased && Pattern.matches("(?is)^\\s*SELECT\\s+[\\s\\S]*?\\s+FROM\\s.*", query.toUpperCase())) {
					String tableName = resultSet.getMetaData().getTableName(i);
					if(tableName != null && !tableName.isEmpty()) {
						tableName += "_";
						columnList.add(tableName + columnName);
					} else {
						int columnSuffix = 1;
						if(columnList.contains(columnName)) {
							String columnForNaming = columnName + "_";
							while(columnList.contains(columnForNaming + columnSuffix)){
								columnSuffix++;
							}
							columnName += "_" + columnSuffix;
						}
						columnList.add(columnName);
					}
				} else {
					columnList.add(columnName);
				}
			}
			return new JSONArray(columnList);
		} catch (SQLException e) {
			throw getSQLException(e, null);
		}
	}
	
	
	/**
	 * Builds stream JSON with one property per result column, named positionally from
	 * selectedColumns. tap_stream_id, table_name and stream are all set to streamId. The builder's
	 * toString output is parsed as JSON, and a parse failure becomes JSON_FORMAT_EXCEPTION.
	 */
	public static JSONObject getSchemaOfConstructedQuery(ResultSet resultSet, JSONArray selectedColumns, String streamId) throws TapException {
		try {
			ZSTapStream.ZSTapStreamBuilder streamBuilder = ZSTapStream.builder();
			ZSTapSchema.ZSTapSchemaBuilder tableSchemaBuilder = ZSTapSchema.builder();
			tableSchemaBuilder.type("object");
			for(int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
				ZSTapProperty.ZSTapPropertyBuilder colPropertyBuilder = ZSTapProperty.builder();
				colPropertyBuilder.name(selectedColumns.getString(i - 1));
				colPropertyBuilder.type("null");
				try {
					// JDBCType.valueOf maps the java.sql.Types code to its name, for example 4 to
					// "INTEGER". Vendor codes it rejects fall back to the driver's own type name.
					colPropertyBuilder.type(JDBCType.valueOf(resultSet.getMetaData().getColumnType(i)).getName());
				} catch (IllegalArgumentException e) {
					colPropertyBuilder.type(resultSet.getMetaData().getColumnTypeName(i));
				}
				tableSchemaBuilder.property(colPropertyBuilder.build());
			}
			streamBuilder.schema(tableSchemaBuilder.build());
			streamBuilder.tap_stream_id(streamId);
			streamBuilder.table_name(streamId);
			streamBuilder.stream(streamId);
			return new JSONObject(streamBuilder.build().toString());
		} catch (SQLException e) {
			throw getSQLException(e, null);
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
		}
	}
	
	/**
	 * Uses the unfiltered getSchemas() only when both catalog and schema pattern are null. The
	 * comparison with BIGQUERY unboxes dbType, so it must not be null. For BIGQUERY with a
	 * catalog, schemas from other catalogs are logged and skipped. The result set is closed by
	 * try-with-resources.
	 */
	public static List<String> getSchemas(DatabaseMetaData databaseMetaData, String catalog, String schemaPattern, Integer dbType) throws SQLException {
		List<String> schemas = new ArrayList<>();
		try (ResultSet schemaResultSet = catalog == null && schemaPattern == null ? databaseMetaData.getSchemas() : databaseMetaData.getSchemas(catalog, schemaPattern)) {
			while (schemaResultSet.next()) {
				if(BIGQUERY == dbType && catalog != null
						&& !catalog.equals(schemaResultSet.getString("TABLE_CATALOG"))){
					String errorMessage = "Skipping schema " + schemaResultSet.getString("TABLE_SCHEM") + " in the catalog " + schemaResultSet.getString("TABLE_CATALOG");
					DPIOUtil.logError(errorMessage);
					continue;
				}
				schemas.add(schemaResultSet.getString("TABLE_SCHEM"));
			}
		}
		return schemas;
	}
	
	/**
	 * Returns column names in the order the driver reports them. dbType may be null here. For
	 * BIGQUERY with a catalog set, rows from other catalogs are logged and skipped.
	 */
	public static List<String> getColumns(DatabaseMetaData databaseMetaData, String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern, Integer dbType) throws SQLException {
		List<String> columnNames = new ArrayList<>();
		try (ResultSet columnResultSet = databaseMetaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern)) {
			while (columnResultSet.next()) {
				if(dbType != null && BIGQUERY == dbType && catalog != null
						&& !catalog.equals(columnResultSet.getString("TABLE_CAT"))){
					String errorMessage = "Skipping column " + columnResultSet.getString("COLUMN_NAME") + " from the schema " + columnResultSet.getString("TABLE_SCHEM") + " in the catalog " + columnResultSet.getString("TABLE_CAT");
					DPIOUtil.logError(errorMessage);
					continue;
				}
				columnNames.add(columnResultSet.getString("COLUMN_NAME"));
			}
		}
		return columnNames;
	}
}
