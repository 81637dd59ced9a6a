/*
 * Keeps per-thread and per-queue state for the scheduler. A ThreadLocal Attachment records the
 * queue ID and session of the calling thread. A static map holds one QueueContext per queue ID,
 * shared by all threads and loaded from the QueueDetails row the first time set sees that ID.
 * Every queue-scoped accessor looks up the calling thread's queue ID in that map, so set must run
 * on a thread before those accessors are used there. printMetrics reads the map directly and needs
 * no thread context.
 */
package com.zoho.scheduler;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.scheduler.metrics.TaskEngineMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableNameHandler
{
	private static final Logger LOGGER = Logger.getLogger(TableNameHandler.class.getName());
	/**
	 * Visible only to the calling thread; set and setSession fill it and reuse one Attachment per
	 * thread, so the queue ID and session can be set in either order.
	 */
	private static ThreadLocal<Attachment> context = new ThreadLocal<>();
	/**
	 * One context per queue ID, so the caches, metrics, mutex and fetch counter are common to
	 * every thread working on that queue.
	 */
	private static ConcurrentHashMap<Long,QueueContext> map = new ConcurrentHashMap<>();
	
	public static void set(Long queueID) throws Exception
	{
		if(context.get() == null)
		{
			context.set(new Attachment(queueID));
		}
		else
		{
			context.get().queueID = queueID;
		}
		// The check and the put are separate steps, so two threads may both read QueueDetails;
		// putIfAbsent keeps the context stored first and the other is discarded.
		if(!map.containsKey(queueID)) 
		{
			QueueContext ctx = new QueueContext();
			Row row = new Row("QueueDetails");
			row.set("QUEUE_ID", queueID);
			DataObject dObj = DataAccess.get("QueueDetails", row);
			ctx.queueName =  (String)dObj.getFirstValue("QueueDetails","QUEUE_NAME");
			ctx.tableNameSuccessor = (Integer)dObj.getFirstValue("QueueDetails","TABLENAME_SUCCESSOR");
			ctx.maxThreads = (Integer)dObj.getFirstValue("QueueDetails","MAXTHREADS");
			map.putIfAbsent(queueID, ctx);
		}
	}
	
	
	/**
	 * Appends an underscore and the queue's TABLENAME_SUCCESSOR, e.g. base name "Jobs" with
	 * successor 3 gives "Jobs_3"; the thread must have called set first, or context.get() is null
	 * and this throws NullPointerException.
	 */
	public static String getTableName(String tableName) throws Exception
	{
		return tableName+"_"+map.get(context.get().queueID).tableNameSuccessor;
	}
	
	public static Long  getQueueID() throws Exception
	{
		return context.get().queueID;
	}
	
	public static QueueDataCache getDataCache()
	{
		return map.get(context.get().queueID).dataCache;
	}
	
	public static TaskEngineMetrics getTaskEngineMetrics()
	{
		return map.get(context.get().queueID).taskengineMetrics;
	}
	
	public static QueuedData getQueuedData()
	{
		return map.get(context.get().queueID).queuedData;
	}
	
	public static SessionDetails getSessionDetails()
	{
		return map.get(context.get().queueID).sessionDetails;
	} 
	
	public static Session getSession()
	{
		return context.get().session;
	}
	
	public static String getQueueName() {
		return map.get(context.get().queueID).queueName;
	}
	
	/**
	 * If the thread has no Attachment yet, this creates one with a null queue ID; queue-scoped
	 * accessors then throw until set is called, because ConcurrentHashMap.get rejects a null key.
	 */
	public static void setSession(Session session)
	{
		if(context.get() == null)
		{
			context.set(new Attachment(session));
		}
		else
		{
			context.get().session = session;
		}
	}
	
	public static Object getLockObject() {
		return map.get(context.get().queueID).mutex;
	}
	
	/**
	 * The AtomicInteger is shared by every thread on the queue, so increments from different
	 * threads are all counted; resetMaxThreadsFetchCounter sets it back to 0.
	 */
	public static int incrAndGetMaxThreadsFetchCounter() {
		return map.get(context.get().queueID).maxThreadsFetchCounter.incrementAndGet();
	}
	
	public static void resetMaxThreadsFetchCounter()
	{
		map.get(context.get().queueID).maxThreadsFetchCounter.set(0);
	}
	
	public static int getMaxThreads() {
		return map.get(context.get().queueID).maxThreads;
	}
	
	/**
	 * Changes the cached value seen by all threads on this queue; nothing here writes it back to
	 * QueueDetails.
	 */
	public static void setMaxThreads(int maxThreads)
	{
		map.get(context.get().queueID).maxThreads = maxThreads;
	}
	
	private static class QueueContext
	{
		String queueName;
		Integer tableNameSuccessor;
		QueueDataCache dataCache = new QueueDataCache();
		QueuedData queuedData = new QueuedData();
		TaskEngineMetrics taskengineMetrics = new TaskEngineMetrics();
		SessionDetails sessionDetails = new SessionDetails();
		Object mutex = new Object();
		AtomicInteger maxThreadsFetchCounter = new AtomicInteger();
		Integer maxThreads;
	}
	
	private static class Attachment
	{
		Long queueID;
		Session session;
		
		Attachment(Long queueID)
		{
			this.queueID = queueID;
		}
		
		Attachment(Session session)
		{
			this.session = session;
		}
	}

	public static List printMetrics() throws Exception
	{
		// Copies the map so the loop walks a fixed snapshot of queue IDs even while set adds new
		// ones; the result holds one list per queue.
		Map<Long,QueueContext> tempMap = new HashMap<>(map);
		List<List> qcList = new ArrayList<List>();
		Set<Long> queueSet = tempMap.keySet();
		for(Long queueID :queueSet)
		{
			qcList.add(printMetrics(queueID));
		}
		return qcList;
	}
	
	/**
	 * The queue ID must already be in the map, having been loaded by set. The returned list holds,
	 * in order, queue name, queue ID, job stats, repetition stats and four cache stats, and the
	 * same values are logged at INFO.
	 */
	public static List printMetrics(Long queueID) throws Exception
	{
		QueueContext qc = map.get(queueID);
		List statsList = new ArrayList();
		Map jobStats = qc.taskengineMetrics.getJobStats().getNumbers();
		Map repStats = qc.taskengineMetrics.getRepetitionStats().getNumbers();
		Map sch_IDNameStats = qc.dataCache.schedule_id_name_cache.getAllMetrics().getNumbers();
		Map sch_NameValueStats = qc.dataCache.schedule_name_object_cache.getAllMetrics().getNumbers();
		Map taskIdNameStats = qc.dataCache.task_id_name_cache.getAllMetrics().getNumbers();
		Map taskNameIdStats = qc.dataCache.task_name_id_cache.getAllMetrics().getNumbers();
		
		statsList.add(qc.queueName);
		statsList.add(queueID);
		statsList.add(jobStats);
		statsList.add(repStats);
		statsList.add(sch_IDNameStats);
		statsList.add(sch_NameValueStats);
		statsList.add(taskIdNameStats);
		statsList.add(taskNameIdStats);
		
		LOGGER.log(Level.INFO,"------------------ QueueID : "+queueID+" ------------------");
		LOGGER.log(Level.INFO,"job stats is : "+jobStats);
		LOGGER.log(Level.INFO,"repetition stats is : " +repStats);
		LOGGER.log(Level.INFO,"scheduleID_Name cache stats is : "+sch_IDNameStats);
		LOGGER.log(Level.INFO,"scheduleName_Value cache stats is : "+sch_NameValueStats);
		LOGGER.log(Level.INFO,"taskID_Name cache stats is : "+taskIdNameStats);
		LOGGER.log(Level.INFO,"taskName_ID cache stats is : "+taskNameIdStats);
		LOGGER.log(Level.INFO,"--------------------------------------- ------------------");
		return statsList;
	}
}
