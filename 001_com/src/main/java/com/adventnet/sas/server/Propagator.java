/*
 * Lets one server ask all servers to run a registered task. propagate stores a row holding a
 * counter ID, the work values and the type number in its own transaction, and records that ID in
 * the heartbeat table. checkAndProcess later reads rows past processedTill, groups their values by
 * type and hands them to the task registered for that type. invokeTask runs the task for one entry
 * read by the watcher service. Tasks must be registered before rows of their type are read, or
 * those rows are logged and passed over.
 */
package com.adventnet.sas.server;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Counter;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.util.DBUtil;

import jakarta.transaction.Transaction;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Propagator
{
	/**
	 * The number is what propagate stores and fromValue maps back, and the name is what the
	 * properties file uses, so neither can change without breaking rows or lines already written.
	 */
	public enum PropagationType {
		SPACENAME_THREADLOCAL_CACHE_PROPAGATION(0),USER_THREADLOCAL_CACHE_PROPAGATION(1),SCHEMA_THREADLOCAL_CACHE_PROPAGATION(2),
		DB_MAXCONNECTIONS_PROPAGATION(3),ABORT_ALLCONNECTIONS_PROPAGATION(4),GRIDDETAILS_PROPAGATION(5),CLEAN_ALL_SPACEDETAILCACHE(6),ABORT_SLAVE_DATASOURCE(7),
		TOPOLOGY_CHANGE_PROPAGATION(8),CATEGORY_CHANGE_PROPAGATION(9),BACKUP_CLUSTERIP_CACHE_RESET_PROPAGATION(10),PUBLIC_KEY_CACHE_PROPAGATION(11),
		CONFIGURE_PROPERTIES_PROPAGATION_WATCHER(12),REDIS_TLS_PORT_PROPAGATION(13),REDIS_POOL_REINITIALIZATION_PROPAGATION(14),
		DB_URL_PROPAGATION(15),REDIS_CREDENTIAL_RELOAD_PROPAGATION(16),FLUSH_IDLE_CONNECTIONS_PROPAGATION(17),SECONDARY_DATA_SOURCE_PROPAGATION(18),
		REDIS_SPACE_DETAIL_POOL_REINIT_PROPAGATION(19),SHARD_TEMPLATE_PROPAGATION(20);

		private final int value;

		PropagationType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Rethrows valueOf's failure with the rejected name; a null name throws
		 * NullPointerException from valueOf, which is not wrapped.
		 */
		public static PropagationType fromName(String name) {
			try {
				return valueOf(name);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Invalid PropagationType: " + name, e);
			}
		}

		/**
		 * A linear scan that returns null for an unknown number instead of throwing;
		 * callRegisteredTasks logs such rows and skips them.
		 */
		public static PropagationType fromValue(int value) {
			for (PropagationType type : values()) {
				if (type.getValue() == value) {
					return type;
				}
			}
			return null;
		}
	}

	public interface Task
	{
		/**
		 * From the database path both lists are non-null and of equal length; from the file path
		 * either one may be null.
		 */
		public void executeTask(List<Long> work, List<String> work1) throws Exception;
	}
	
	/**
	 * Highest row ID taken so far, passed to the GetUpdatedWork query; it is static and shared by
	 * every caller in the process.
	 */
	private static long processedTill;
	private static ConcurrentHashMap<PropagationType,Task> typeVstask = new ConcurrentHashMap<>();
	
	private static final Logger LOGGER=Logger.getLogger(Propagator.class.getName()); 
	
	
	public static long initializeCounter() throws Exception
	{
		// Takes a fresh counter value, so initializing also uses up one ID.
		processedTill=doIncrement();
		LOGGER.info("counter is initialized");
		return processedTill;
	}
	
	public static void register(PropagationType type,Task task) throws Exception
	{
		// putIfAbsent returns the existing task, so a second registration throws and leaves the
		// first task in place.
		task = typeVstask.putIfAbsent(type, task);
		if(task != null ){
			throw new Exception("Already the propagation type is registered.Please use different propagation Type.");
		}
	}
	
	protected static void checkAndProcess(Connection connection, String schemaName)
	{
		try{
			callRegisteredTasks(connection, schemaName);
		}catch(Exception exc){
			LOGGER.log(Level.SEVERE, "Exception while executing propagated jobs", exc);
		}
	}

	private static void callRegisteredTasks(Connection connection, String schemaName) throws Exception {

		// Insertion order keeps the types in the order their first rows arrive.
		Map<PropagationType, List<List<?>>> typeVsWorks = new LinkedHashMap<>();
		String sql = com.adventnet.sas.ds.QueryProvider.get("com.adventnet.sas.server.Propagator.GetUpdatedWork",
				schemaName, processedTill);
		Integer currentType = null;
		Long maxProcessedPropId = null;

		// Columns as read: 1 row ID, 2 numeric work, 3 text work, 4 type number; a SQL NULL in
		// column 2 arrives as 0 from getLong.
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				// Kept as a maximum, so the order in which the query returns rows does not matter
				// here.
				if (maxProcessedPropId == null || rs.getLong(1) > maxProcessedPropId) {
					maxProcessedPropId = rs.getLong(1);
				}
				Integer type = rs.getInt(4);
				PropagationType propType = PropagationType.fromValue(type);
				if (propType == null) {
					LOGGER.log(Level.SEVERE, "Invalid enum type : {0}, so propagation skipped.", type);
					continue;
				}
				// A new pair of lists starts whenever the type differs from the type of the last
				// valid row.
				if (currentType == null || !currentType.equals(type)) {
					List<List<?>> works = new ArrayList<>();
					works.add(new ArrayList<>());
					works.add(new ArrayList<>());
					typeVsWorks.put(propType, works);
					currentType = type;
				}
				List<List<?>> works = typeVsWorks.get(propType);
				List<Long> workList = (List<Long>) works.get(0);
				List<String> work1List = (List<String>) works.get(1);
				workList.add(rs.getLong(2));
				work1List.add(rs.getString(3));
			}

			// Moved before tasks run. A failing task, or a type with no registered task, is
			// logged and the pass goes on with the types after it.
			if (maxProcessedPropId != null) {
				processedTill = maxProcessedPropId;
			}
			for (Map.Entry<PropagationType, List<List<?>>> entry : typeVsWorks.entrySet()) {
				List<List<?>> works = entry.getValue();
				Task task = typeVstask.get(entry.getKey());
				if (task == null) {
					LOGGER.log(Level.SEVERE, "Task is not registered for the given propagation type. {0}", entry.getKey());
					continue;
				}
				try {
					task.executeTask((List<Long>)works.get(0), (List<String>)works.get(1));
				} catch (Exception exc) {
					LOGGER.log(Level.SEVERE, "Exception while executing propagated task " + entry.getKey(), exc);
				}
			}
		} catch (Exception exc) {
			// A failure while reading rows leaves processedTill unchanged, so the same rows are
			// read on the next call.
			LOGGER.log(Level.INFO, "Exception while calling registered tasks", exc);
		}
	}

	/**
	 * As in the database path, a missing task is only logged and task failures are swallowed.
	 */
	static void invokeTask(PropagationEntry propagationEntry) throws Exception {
		// Never rethrows despite its throws clause, so the watcher's loop goes on to the next
		// entry.
		try {
			Task task = typeVstask.get(propagationEntry.getPropagationType());
			if (Objects.nonNull(task)) {
				task.executeTask(propagationEntry.getLongWorks(), propagationEntry.getStringWorks());
				LOGGER.log(Level.INFO, "Processed {0}", propagationEntry);
			} else {
				LOGGER.log(Level.INFO, "Task is not registered for the given propagation type. {0}", propagationEntry);
			}
		} catch (Exception exc) {
			LOGGER.log(Level.SEVERE, "Error occured while invoking " + propagationEntry + " task.", exc);
		}		
	}

	public static void propagate(Long work,PropagationType type) throws Exception {
		// The text work is left null.
		propagate(work, null, type);
	}

	public static void propagate(String work,PropagationType type) throws Exception {
		// The numeric work is left null.
		propagate(null, work, type);
	}

	public static void propagate(Long workID, String workID1,PropagationType type) throws Exception
	{
		// Any transaction the caller has open is suspended, so this insert commits on its own.
		Transaction oldTransaction = beginNewTransaction();
		try
		{
			LOGGER.info("propagation started to "+type.name());
			// The same ID goes into the row and into PROPAGATE_ID.
			long incrementedValue=doIncrement();	
			Persistence pers = (Persistence)BeanUtil.lookup("Persistence");
			DataObject d = pers.constructDataObject();
			Row r = new Row("Propagation");	
			r.set("ID",incrementedValue);
			r.set("REQUESTED_WORK",workID);
			r.set("REQUESTED_TIME",System.currentTimeMillis());
			r.set("REQUESTED_TYPE", type.getValue());
			r.set("REQUESTED_WORK_1", workID1);
			d.addRow(r);
			pers.add(d);
			// Records the newest ID in AppServerHeartbeat within the same transaction as the
			// insert.
			UpdateQuery updateQuery = new UpdateQueryImpl("AppServerHeartbeat");
			updateQuery.setUpdateColumn("PROPAGATE_ID", incrementedValue);
			pers.update(updateQuery);
			DataAccess.getTransactionManager().commit();
		}
		catch(Exception exc)
		{
			// Rolls back both writes, then rethrows to the caller.
			DataAccess.getTransactionManager().rollback();
			throw exc;
		}
		finally {
			resumeOldTransaction(oldTransaction);
		}
	}
	
	private static long doIncrement() throws Exception{
		String context = "Propagation.ID";
		return Counter.nextValue(context);
	}
	
	public static void cleanup(long time) throws Exception
	{
		// time is an age in milliseconds: cleanup(3600000) passes now minus one hour to the
		// RemoveOldSchemas query.
		long oldTime = System.currentTimeMillis() - time;
		String sql=com.adventnet.sas.ds.QueryProvider.get("com.adventnet.sas.server.Propagator.RemoveOldSchemas",oldTime);
		LOGGER.info(sql);
		DBUtil.executeUpdate(sql);
	}
	
	private static Transaction beginNewTransaction()throws Exception{
		// suspend returns null when no transaction is active, and resumeOldTransaction then does
		// nothing.
		Transaction txn = DataAccess.getTransactionManager().suspend();
		DataAccess.getTransactionManager().begin();
		return txn;
	}
	
	private static void resumeOldTransaction(Transaction txn)throws Exception{
		if(txn==null){return;}
		DataAccess.getTransactionManager().resume(txn);
	}
}
