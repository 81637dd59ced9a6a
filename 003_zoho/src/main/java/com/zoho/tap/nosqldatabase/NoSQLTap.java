/*
 * Runs a tap over a NoSQL database. invoke builds a fixed thread pool and then hands control to
 * the base class. In that flow, discover mode lists the collections of the configured database and
 * sync mode runs emitDocument. emitDocument submits one task per catalog stream to the pool, waits
 * for all of them, and then rethrows the first failure it finds in stream order.
 */
package com.zoho.tap.nosqldatabase;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.analytics.db.nonjdbc.ZNoSqlConnection;
import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.tap.AbstractTap;
import com.zoho.tap.util.TapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoSQLTap extends AbstractTap{

	/**
	 * Created in invoke and shut down there in finally; emitDocument needs invoke to have set it,
	 * and it shuts the pool down itself, so each pool serves one sync.
	 */
	private ExecutorService executorService;
	public NoSQLTap(String[] args) throws TapException, JSONException {
		super(args);
	}
	
	public static void main(String[] args) {
        // Exits with status 0 on success, or with 1 after logging a TapException or JSONException.
        try {
        	new NoSQLTap(args).invoke();
			System.exit(0);
        }catch(TapException | JSONException e){
			DPIOUtil.logError("ERROR : "+e.toString());
			System.exit(1);
		}
	}
	@Override
	public void invoke() throws TapException {
		try {
			// Defaults to 2 threads, which bounds how many collections are read at once.
			int noOfThreads = getConfig().optInt("no_of_threads",2);
			// Daemon threads do not hold the JVM open on their own.
			ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("NOSQL-Thread-%d").setDaemon(true).build();      
			executorService = Executors.newFixedThreadPool(noOfThreads, namedThreadFactory);
			super.invoke();
		}finally {
			// Interrupts any tasks still running when invoke ends early through an exception.
			executorService.shutdownNow();
		}
	}
	@Override
	public void processSyncMode(JSONObject catalog) throws TapException {
		emitDocument();
	}

	@Override
	public void processDiscoverMode() throws TapException {
		getCollectionList();
		
	}

	@Override
	public boolean isRowBatchViolated(long rowBatch, long fetchedRecords) {
		return false;
	}
	
	/**
	 * Writes the collections of db_name as one object under "tables", then records the elapsed
	 * milliseconds as a metric.
	 */
	public void getCollectionList() throws TapException {
		long startTime = System.currentTimeMillis();
		JSONObject config = getConfig();
		ZNoSqlConnection connection = NoSQLTapUtil.getConnection(config);
		try {
			List<String> collections = connection.getTablesList(config.getString("db_name"));
			DPIOUtil.writeData(new JSONObject().put("tables", NoSQLTapUtil.toConvertListToJSONArray(collections)));
			TapUtil.emitCounterMetric("record_fetch_duration", System.currentTimeMillis() - startTime, "database","catalog_fetch");
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION,e);
		}
		
	}
	
	public void emitDocument() throws TapException {

		JSONObject config = getConfig();
		JSONObject catalog = getCatalog();
		List<Future> futureList = new ArrayList<Future>();
		
		try {
			JSONArray streams = catalog.getJSONArray("streams");
			for (int i = 0; i < streams.length(); i++) {
				JSONObject stream = streams.getJSONObject(i);
				String collectionName = stream.getString("collection_name");
				EmitNoSqlDbCollectionRunnable tableData = null;
				// A "tables" array takes precedence over "table_name"; a stream with neither gets
				// all tables of its collection.
				if (stream.has("tables")) {
					tableData = new EmitNoSqlDbCollectionRunnable(collectionName, stream.getJSONArray("tables"), config);
				}else if (stream.has("table_name")) {
					tableData = new EmitNoSqlDbCollectionRunnable(collectionName, config,stream.getString("table_name"));
				}
				else {
					tableData = new EmitNoSqlDbCollectionRunnable(collectionName, config);
				}
				Future future = DPIOUtil.submitCallable(executorService, tableData);
				futureList.add(future);
			}
			// No further tasks are accepted, and the wait has practically no time limit.
			executorService.shutdown();
			executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			// Every task is done, so get does not block; it rethrows the first collection's failure.
			for (Future future : futureList) {
				future.get();
			}
		} catch (JSONException e) {
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION,e);
		} catch (InterruptedException | ExecutionException e) {
			// A TapException thrown inside a task is rethrown as is; any other cause, or an
			// interruption, becomes INTERNAL_ERROR.
			Throwable cause = e.getCause();
			if(cause instanceof TapException) {
				TapException tapException = (TapException) cause;
				throw tapException;
			}
			throw new TapException(TapError.INTERNAL_ERROR,e);
		}
	}

}
