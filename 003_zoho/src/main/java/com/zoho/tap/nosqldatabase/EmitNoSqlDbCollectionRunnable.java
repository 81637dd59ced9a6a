/*
 * Copies one collection of a NoSQL database into the output as tap messages, running as a task on
 * a thread pool. call opens a connection from the config and queries the collection, then takes
 * one of two paths. With auto-flatten on, it normalizes the documents into tables and writes
 * schema, state and rows for each table. Otherwise it writes one schema for the collection from
 * sampled rows and a state message, then re-queries and writes each document as a record, using
 * the selectedCols set that the schema step was given.
 */
package com.zoho.tap.nosqldatabase;

import com.zoho.analytics.db.nonjdbc.ZNoSqlConnection;
import com.zoho.analytics.db.nonjdbc.ZNoSqlQuery;
import com.zoho.analytics.db.nonjdbc.ZNoSqlQueryManager;
import com.zoho.analytics.db.nonjdbc.ZNoSqlResultSet;
import com.zoho.analytics.db.nonjdbc.converter.ZNoSqlJsonConverter;
import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.jsonparser.ZAJSONManager;
import com.zoho.jsonparser.fetcher.ZAJSONDataFetcher;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;
import com.zoho.jsonparser.json.components.ZAJSONMetaData;
import com.zoho.jsonparser.json.components.ZAJSONNormalizer;
import com.zoho.jsonparser.json.components.ZAJSONTable;
import com.zoho.tap.nosqldatabase.datawriter.NoSQLJsonResultWriter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmitNoSqlDbCollectionRunnable implements Callable{
	private String collectionName;
	private JSONArray tables = null;
	private JSONObject config;
	private Set<String> selectedCols = new HashSet<>();
	
	public EmitNoSqlDbCollectionRunnable(String collectionName,JSONArray tables, JSONObject config) {
		this.collectionName = collectionName;
		this.tables = tables;
		this.config = config;
	}

	/**
	 * Limits output to the single named table.
	 */
	public EmitNoSqlDbCollectionRunnable(String collectionName,JSONObject config,String tableName) {
		this.collectionName = collectionName;
		this.config = config;
		this.tables = new JSONArray().put(tableName);
	}

	/**
	 * Leaves tables null, which makes writeTables emit every table found in the metadata.
	 */
	public EmitNoSqlDbCollectionRunnable(String collectionName,JSONObject config) {
		this.collectionName = collectionName;
		this.config = config;
	}
	
	@Override
	public Object call() throws Exception {

		ZNoSqlConnection connection = null;
		ZNoSqlResultSet zNoSqlResultSet = null;
		try {
			// Missing or wrongly typed config keys raise a JSONException, which is reported as a
			// TapException with JSON_FORMAT_EXCEPTION.
			connection = NoSQLTapUtil.getConnection(config);
			int dbType = config.getInt("database_type");
			int sampleRowCount = config.getInt("sampleRowCount");
			String databaseName = config.getString("db_name");
			ZNoSqlQuery zNoSqlQuery = ZNoSqlQueryManager.getQuery(NoSQLTapUtil.getZNoSqlQueryWrapper(dbType));
			zNoSqlResultSet = connection.executeQuery(databaseName, collectionName, zNoSqlQuery);
			// An absent key counts as true, so flattening is the default.
			boolean isAutoFlatten = config.optBoolean("isAutoFlatten", true);
			if(isAutoFlatten) {
			 	writeTables(zNoSqlResultSet);
			 }
			 else {
			 	DPIOUtil.writeData(NoSQLTapUtil.getStreamJsonOnCollection(zNoSqlResultSet, sampleRowCount, collectionName, selectedCols));
				DPIOUtil.writeData(NoSQLTapUtil.getStateJSON(collectionName));
				// The schema pass consumed the result set, so query again for the documents
				zNoSqlResultSet.close();
				zNoSqlResultSet = connection.executeQuery(databaseName, collectionName, zNoSqlQuery);
				writeDocuments(zNoSqlResultSet);
			 }
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION,e);
		} 
		finally {
			// Both are null-checked because a failure can happen before either one is assigned.
			if (connection != null) {
				connection.close();
			}
			if(zNoSqlResultSet != null) {
				zNoSqlResultSet.close();
			}
		}
		return null;	
	}

	/**
	 * Reads the rest of the result set one document at a time, converting each to an ordered JSON
	 * object and writing it as a record for the fixed column list copied from selectedCols.
	 */
	private void writeDocuments(ZNoSqlResultSet zNoSqlResultSet) throws TapException {
		List<String> cols = new ArrayList<>();
		cols.addAll(selectedCols);
		while (zNoSqlResultSet.hasNext()) {
			JSONOrderedObject record = ZNoSqlJsonConverter.convert(zNoSqlResultSet.next());
			NoSQLTapUtil.writeRecordOfTable(record, cols, collectionName);
		}	
	}

	private void writeTables(ZNoSqlResultSet zNoSqlResultSet) throws TapException, JSONException {
		// Loads the entire result into memory, then builds two separate byte streams from it: one
		// is read to derive the table metadata and the other by the data fetcher, since each
		// stream can be consumed only once.
		StringBuilder result = NoSQLTapUtil.getDataFromNoSQLResultSet(zNoSqlResultSet);
		
		ZAJSONNormalizer zajsonNormalizer = ZAJSONManager.getJSONNormalizer(new ByteArrayInputStream(result.toString().getBytes()),collectionName);
		
		ZAJSONMetaData metaData = zajsonNormalizer.getMetaData(1L);
		ZAJSONDataFetcher zajsonDataFetcher = zajsonNormalizer.getJSONDataFetcher(metaData,new ByteArrayInputStream(result.toString().getBytes()));
		JSONArray tablesList;
		// Explicit table names restrict output to those tables; otherwise every table in the
		// metadata is written.
		if(tables != null) {
			tablesList = tables;
		}
		else {
			tablesList = new JSONArray(new ArrayList<>(metaData.getTablesList()));
		}
		// Schema and state for all chosen tables are written before execute, so no row comes ahead
		// of its schema; each table gets its own writer.
		for(int i=0; i<tablesList.length();i++) {
			String tableName = tablesList.getString(i);
			ZAJSONTable table = metaData.getTable(tableName);
			DPIOUtil.writeData(NoSQLTapUtil.getSchemaJSON(tableName,table));
			DPIOUtil.writeData(NoSQLTapUtil.getStateJSON(tableName));
			zajsonDataFetcher.addTableToFetch(tableName, table.getColumnsList(), new NoSQLJsonResultWriter(table, tableName));
		}
		// A single pass over the data fills every registered table.
		zajsonDataFetcher.execute();
	}

}
