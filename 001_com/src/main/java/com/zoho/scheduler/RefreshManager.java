package com.zoho.scheduler;

import com.zoho.conf.Configuration;
import com.zoho.scheduler.metrics.JobStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RefreshManager
{
	private static ThreadPoolExecutor executor = null;
	private static int threadNumber = 1;
	private static DelayQueue queue;
	private static final Logger LOGGER = Logger.getLogger("com.zoho.scheduler");
	//creating map and storing values because, if multiple refresh are created for a queue, unnecessary refreshes will be running.
	private static Map<Long,Long> timeVsIdMap = new ConcurrentHashMap<Long,Long>();
	private static int refreshThreads = 0;

	/**
	 * Runs once; JobService and LocalServer.initialize both call it, whichever comes first.
	 */
	public static synchronized void init() throws Exception
	{
		if(executor != null)
		{
			return;
		}
		ThreadFactory tf = new ThreadFactory() {
				          @Override
				          public Thread newThread(Runnable run) {
				              return new Thread(run, "refresh-manager-" + (threadNumber++));
					          }
					      };
		queue = new DelayQueue();
		
		refreshThreads = Configuration.getInteger("com.zoho.scheduler.RefreshManager.refreshThreads",1);

		// The DelayQueue is the pool's work queue, so an element runs only once its delay has
		// expired. Core and max sizes are equal, so the pool stays at refreshThreads threads.
		executor = new ThreadPoolExecutor(refreshThreads,refreshThreads,1,TimeUnit.MINUTES,queue,tf,new ThreadPoolExecutor.CallerRunsPolicy());		
		// Elements are added straight to the queue instead of through execute, so the workers must
		// already be running to take them.
		executor.prestartAllCoreThreads();
	}

	static void checkAndNotifyRefresh(Long queueID, long newTime) throws Exception
	{
		// Before the refresh threads start, the first refresh picks the new job up.
		if(queue == null)
		{
			return;
		}
		Long time = timeVsIdMap.get(queueID);
		LOGGER.log(Level.INFO, "added refresh while job addition, oldtime is : "+time+" and new time is :"+newTime);
		// An extra refresh is fired only if the next refresh is more than 5 seconds away and the new time is earlier
		if (time == null || (time > System.currentTimeMillis()+5000) && (newTime < time)){
			RefreshElement element = new RefreshElement(queueID,newTime);
			element.isNewJobAdded = true;
			queue.add(element);
		}	
	}

	static void notifyNextRefresh(Long queueID , long time)
	{
		LOGGER.log(Level.FINE,"added refresh for queue : {0}",queueID);
		queue.add(new RefreshElement(queueID,time));
		TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.refreshAdded);
		// Keeps the latest scheduled time per queue, which checkAndNotifyRefresh reads.
		timeVsIdMap.put(queueID,time);
	}

	private static void refresh(Long queueID,boolean isNewJobAdded,long time) throws Exception
	{
		try {
			IQueueManager qm = ProxyFactory.getInstance().getIQueueManager(queueID);
			Queue queue = qm.getQueueDetails();
			IQueueProcessor iqp = ProxyFactory.getInstance().getIQueueProcessor(queueID);
			Map map = iqp.getUpdateMap();
			if (map != null){
				qm.update(map);
			}

			qm.refresh(queue, isNewJobAdded, time);
		}
		catch(Exception e){
			LOGGER.log(Level.INFO,"Exception during refresh job for queue - "+queueID+" ",e);
			// A failed refresh is queued again 5 seconds from now, so a persistent failure does not retry at once.
			notifyNextRefresh(queueID,System.currentTimeMillis()+5000);
		}
	}

	private static class RefreshElement implements Delayed, Runnable
	{
		Long queueID;
		long time;
		boolean isNewJobAdded = false;

		RefreshElement(Long queueID,long time){
			this.queueID = queueID;
			this.time = time;
		}

		@Override
		public void run(){
			try {
				refresh(queueID,isNewJobAdded,time);
			}
			catch (Exception excp) {
				// The exception is logged and not rethrown, so the worker thread goes on taking
				// elements.
				LOGGER.log (Level.SEVERE, "Exception occured while refreshing queue - "+queueID+" " ,excp);
			}	
		}

		@Override
		public int compareTo(Delayed obj){
			RefreshElement element = (RefreshElement)obj;
			// The earlier time sorts first, so the head of the queue is the next refresh due.
			if(element.time-time > 0) {
				return -1;
			}
			else if(element.time-time == 0) {
				return 0;
			}
			else {
				return 1;
			}

		}

		@Override
		public long getDelay(TimeUnit tu){
			return tu.convert(time - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		}
	}
}
