/*
 * Keeps a process-wide registry of named thread pool executors in one static concurrent map, and
 * offers static methods that tune, pause, block, clear or report on one executor by name or sum
 * figures over all of them. Executors enter through register, which keeps the first executor given
 * a name, and leave through remove; both are protected, so only the package or subclasses can
 * change membership. Lookups by name follow two patterns: setters, clearQueue, block and unblock
 * return false for an unknown name, while the getters, pause and play throw an Exception.
 * Statistics come back as Hashtables whose values are strings.
 */
package com.zoho.wms.servercommon.components.executor;

import com.zoho.wms.servercommon.components.queue.BufferedQueue;

import java.util.Hashtable;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class WMSThreadPoolExecutorInventory {

	/**
	 * Keyed by executor name and shared by every caller of the static methods on any thread.
	 */
	private static ConcurrentHashMap<String,WMSThreadPoolExecutor> executorMap = new ConcurrentHashMap<String,WMSThreadPoolExecutor>();
	
	protected static boolean register(String name,WMSThreadPoolExecutor executor)
	{
		// putIfAbsent returns the value already stored under the name, so a second registration
		// under a taken name returns false and leaves the first executor in place.
		return executorMap.putIfAbsent(name,executor)==null;
	}
	
	/**
	 * Returns true only when the name is registered and the sizes were passed on; an unknown name
	 * changes nothing and returns false.
	 */
	public static boolean setPoolSize(String name,int corePoolSize,int maxPoolSize)
	{
		if(executorMap.containsKey(name)){
			executorMap.get(name).setPoolSize(corePoolSize,maxPoolSize);
			return true;
		}
		return false;
	}
	
	public static boolean setCorePoolSize(String name,int corePoolSize)
	{
		if(executorMap.containsKey(name)){
			executorMap.get(name).setCorePoolSize(corePoolSize);
			return true;
		}
		return false;
	}
	
	public static boolean setMaximumPoolSize(String name,int maxPoolSize)
	{
		if(executorMap.containsKey(name)){
			executorMap.get(name).setMaximumPoolSize(maxPoolSize);
			return true;
		}
		return false;
	}
	
	public static boolean setKeepAliveTime(String name,long time,TimeUnit unit)
	{
		if(executorMap.containsKey(name)){
			executorMap.get(name).setKeepAliveTime(time, unit);
			return true;
		}
		return false;
	}
	
	/**
	 * Builds a snapshot for one executor; an unknown name yields an empty table rather than an
	 * error.
	 */
	public static Hashtable<String,String> getStats(String name)
	{
		Hashtable<String,String> table = new Hashtable<String, String>();
		WMSThreadPoolExecutor executor = executorMap.get(name);
		if(executor!=null)
		{
			// Active and current sizes are each read once, so WaitingThreadSize is derived from
			// the same two readings shown in the table; for example, current 10 and active 4 give
			// 6.
			int activePoolSize = executor.getActivePoolSize();
			int currentPoolSize = executor.getCurrentPoolSize();
			table.put("CorePoolSize", Integer.toString(executor.getCorePoolSize()));
			table.put("MaxPoolSize", Integer.toString(executor.getMaximumPoolSize()));
			table.put("KeepAliveTime", Long.toString(executor.getKeepAliveTime(TimeUnit.MILLISECONDS))+" ms");
			table.put("CompletedTaskCount", Long.toString(executor.getCompletedTaskCount()));
			table.put("ActivePoolSize", Integer.toString(activePoolSize));
			table.put("LargestPoolSize", Integer.toString(executor.getLargestPoolSize()));
			table.put("LargestActivePoolSize", Integer.toString(executor.getLargestActivePoolSize()));
			table.put("CurrentPoolSize", Integer.toString(currentPoolSize));
			table.put("WaitingThreadSize", Integer.toString(currentPoolSize - activePoolSize));
			// The queue limit and blocked count are added only when positive, so a missing key
			// means the value was zero or below.
			if(executor.getMaxQueueLimit()>0)
				table.put("MaximumQueueLimit", Integer.toString(executor.getMaxQueueLimit()));

			if(executor.getBlockedCount()>0)
				table.put("BlockedCount", Long.toString(executor.getBlockedCount()));
			
			// Exactly one queue size is reported: the blocking queue's when one exists, otherwise
			// the buffered queue's.
			if(executor.getBlockingQueue()!=null)
			{
				table.put("BlockingQueueSize", Integer.toString(executor.getBlockingQueue().size()));
			}
			else
			{
				table.put("BufferedQueueSize", Integer.toString(executor.getBufferedQueue().size()));
			}
		}
		return table;
	}
	
	/**
	 * Collects sizing figures for every executor and then resets each one's largest pool size and
	 * largest active pool size. Each call therefore reports peaks since the previous call, and it
	 * also changes what getStats(name) later shows for those two keys.
	 */
	public static Hashtable<String,Hashtable<String,String>> getThreadStats()
	{
		Hashtable<String,Hashtable<String,String>> threadDetails = new Hashtable<String,Hashtable<String,String>>();
		for(Entry<String, WMSThreadPoolExecutor> entry:executorMap.entrySet()){
			Hashtable<String,String> table = new Hashtable<String, String>();
			WMSThreadPoolExecutor executor = entry.getValue();
			table.put("CorePoolSize", Integer.toString(executor.getCorePoolSize()));
			table.put("MaxPoolSize", Integer.toString(executor.getMaximumPoolSize()));
			table.put("LargestPoolSize", Integer.toString(executor.getLargestPoolSize()));
			table.put("LargestActivePoolSize", Integer.toString(executor.getLargestActivePoolSize()));
			table.put("newThreadsStarted", Long.toString(executor.getNewThreadStartedCount()));
			table.put("queueType", executor.getQueueType());
			threadDetails.put(entry.getKey(),table);
			executor.resetLargestActivePoolSize();
			executor.resetLargestPoolSize();
		}
		return threadDetails;
	}
	
	/**
	 * Reports the backlog per executor, taking the buffered queue first and falling back to the
	 * blocking queue. Executors whose queue is empty or absent are left out, so an empty table
	 * means nothing is queued anywhere.
	 */
	public static Hashtable<String,String> getBQStats()
	{
		Hashtable<String,String> bqDetails = new Hashtable<String,String>();
		for(Entry<String, WMSThreadPoolExecutor> entry:executorMap.entrySet()){
			BufferedQueue queue = entry.getValue().getBufferedQueue();
			int size = 0;
			if(queue!=null)
				size = queue.size();
			else
			{
				BlockingQueue blockingQueue = entry.getValue().getBlockingQueue();
				if(blockingQueue!=null)
					size = blockingQueue.size();
			}
			
			if(size>0)
				bqDetails.put(entry.getKey(),Integer.toString(size));
		}
		return bqDetails;
	}
	
	/**
	 * This getter and the ones below throw a plain Exception for an unregistered name instead of
	 * returning a sentinel value.
	 */
	public static int getCorePoolSize(String name) throws Exception {
		if(executorMap.containsKey(name))
			return executorMap.get(name).getCorePoolSize();
		else
			throw new Exception("Invalid Executor Name");
	}
	
	public static int getMaximumPoolSize(String name) throws Exception {
		if(executorMap.containsKey(name))
			return executorMap.get(name).getMaximumPoolSize();
		else
			throw new Exception("Invalid Executor Name");
	}
	
	public static int getLargestPoolSize(String name) throws Exception {
		if(executorMap.containsKey(name))
			return executorMap.get(name).getLargestPoolSize();
		else
			throw new Exception("Invalid Executor Name");
	}
	
	public static int getCurrentPoolSize(String name) throws Exception {
		if(executorMap.containsKey(name))
			return executorMap.get(name).getCurrentPoolSize();
		else
			throw new Exception("Invalid Executor Name");
	}

	public static int getQueueRemainingCapacity(String name) throws Exception {
		if(executorMap.containsKey(name))
			return executorMap.get(name).getQueueRemainingCapacity();
		else
			throw new Exception("Invalid Executor Name");
	}
	
	public static int getQueueSize(String name) throws Exception {
		if(executorMap.containsKey(name))
			return executorMap.get(name).getQueueSize();
		else
			throw new Exception("Invalid Executor Name");
	}

	public static long getCompletedTaskCount(String name) throws Exception {
		if(executorMap.containsKey(name))
			return executorMap.get(name).getCompletedTaskCount();
		else
			throw new Exception("Invalid Executor Name");
	}
	
	/**
	 * Delegates to the executor's pauseAsync; play is the counterpart that calls play on the same
	 * executor.
	 */
	public static void pause(String name) throws Exception {
		if(executorMap.containsKey(name))
			executorMap.get(name).pauseAsync();
		else
			throw new Exception("Invalid Executor Name");
	}
	
	public static void play(String name) throws Exception {
		if(executorMap.containsKey(name))
			executorMap.get(name).play();
		else
			throw new Exception("Invalid Executor Name");
	}
	
	/**
	 * Only drops the registry entry; nothing here stops or shuts down the executor itself.
	 */
	protected static boolean remove(String name)
	{
		if(executorMap.containsKey(name))
		{
			executorMap.remove(name);
			return true;
		}
		return false;
	}
	
	public static boolean clearQueue(String name)
	{
		if(executorMap.containsKey(name))
		{
			executorMap.get(name).clearQueue();
			return true;
		}
		return false;
	}
	
	/**
	 * Lists each executor whose getQueueSize is non-zero. When none qualify, including when the
	 * registry is empty, the table holds only the "result" key.
	 */
	public static Hashtable<String,String> getBacklogStats() throws Exception
	{
		Hashtable<String,String> returnHash=new Hashtable<String,String>();
		if(executorMap.size()==0)
		{
			returnHash.put("result","No Backlog Present");
		}
		else 
		{
		
			for (Entry<String, WMSThreadPoolExecutor> entry: executorMap.entrySet())
			{
				String name=entry.getKey();
				int qs=getQueueSize(name);
				if(qs!=0)
				returnHash.put(name,Integer.toString(qs));
				
			}
		}

	// Covers executors that exist but have nothing queued; for example, two executors with queue
	// size 0 produce only the "result" entry.
	if(returnHash.size()==0)
	{
		returnHash.put("result","No Backlog Present");
	}
	return returnHash;
}
	
	/**
	 * Maps each name to the executor's toString text; with an empty registry the loop adds nothing
	 * and only the "result" key is returned.
	 */
	public static Hashtable<String,String> getStats()
	{
		Hashtable<String,String> returnHash=new Hashtable<String,String>();
		if(executorMap.size()==0)
		{
			returnHash.put("result", "No data Available");
		}
		for (Entry<String, WMSThreadPoolExecutor> entry: executorMap.entrySet()) 
		{
			returnHash.put(entry.getKey(), entry.getValue().toString());
		}
		
	return returnHash;
}
	/**
	 * Sums core size, maximum size, queue size, active threads and completed tasks across all
	 * executors.
	 */
	public static Hashtable<String,String> getOverAllStats() throws Exception
	{
		Hashtable<String,String> returnHash=new Hashtable<String,String>();
		if(executorMap.size()==0)
		{
			returnHash.put("result","No data Available");
		}
		else
		{
			int tcs=0,tms=0,tqs=0,tblqs=0,tbfqs=0,acount=0;
			long pcount=0;
			for (Entry<String, WMSThreadPoolExecutor> entry: executorMap.entrySet()) 
			{
				String name=entry.getKey();
				tcs=tcs+getCorePoolSize(name);
				tms=tms+getMaximumPoolSize(name);
				tqs=tqs+getQueueSize(name);
				// Each executor adds to either the blocking total or the buffered total, so these
				// two figures split the queued items by queue kind.
				boolean isBlockingQueue= entry.getValue().isBlockingQueue();
				if(isBlockingQueue)
					tblqs=tblqs+entry.getValue().getBlockingQueue().size();
				else tbfqs=tbfqs+entry.getValue().getBufferedQueue().size();
				acount=acount+entry.getValue().getActivePoolSize();
				pcount=pcount+ getCompletedTaskCount(name);
			}
			
			String[] details={"TotalCorePoolSize","TotalMaximumPoolSize","TotalQueueSize","TotalBlockingqueue","TotalBufferedqueue","TotalActiveCount","TotalProcessedCount"};
			// The int totals are widened to long so one Long.toString loop can format everything.
			// Entries pair with details by index, so both arrays must keep the same order and
			// length.
			long[] data={tcs, tms, tqs, tblqs, tbfqs, acount, pcount};
			
			for(int i=0;i<details.length;i++)
			{
				returnHash.put(details[i], Long.toString(data[i]));
			}
		}
		return returnHash;
	}
	
	
	
	public static boolean block(String name)
	{
		if(executorMap.containsKey(name))
		{
			executorMap.get(name).block();
			return true;
		}
		return false;
	}
	
	public static boolean unblock(String name)
	{
		if(executorMap.containsKey(name))
		{
			executorMap.get(name).unblock();
			return true;
		}
		return false;
	}
	
	public static boolean isPresent(String name){
		return executorMap.containsKey(name); 
	}

	/**
	 * A positive limit set here later shows up as MaximumQueueLimit in getStats(name).
	 */
	public static boolean setMaxQueueLimit(String name, int maxlimit) 
	{
		if(executorMap.containsKey(name))
		{
			executorMap.get(name).setMaxQueueLimit(maxlimit);
			return true;
		}
		return false;
	}
}
