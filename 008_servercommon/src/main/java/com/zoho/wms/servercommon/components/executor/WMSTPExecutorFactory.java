package com.zoho.wms.servercommon.components.executor;

import com.zoho.wms.servercommon.components.queue.BufferedQueue;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This Class is used to maintain WMSThreadPoolExecutors in a map with their names as Key.
 */
public class WMSTPExecutorFactory
{
	private static Logger logger = Logger.getLogger(WMSTPExecutorFactory.class.getName());
	/**
	 * Keyed by the plain name given to createNewExecutor, not by the prefixed executor name.
	 * Nothing in this class removes entries, so shut-down executors stay registered.
	 * ConcurrentHashMap iteration is weakly consistent: executors added during a loop over it may
	 * or may not be visited.
	 */
	private static ConcurrentHashMap<String, WMSThreadPoolExecutor> executorMap = new ConcurrentHashMap<String, WMSThreadPoolExecutor>();

	/**
	 * Adds a new WMSThreadPoolExecutor mapped to the provided name and calls the specified processTask method for each executing event. It uses WMSTPExecutorFactory.execute() method once this is created to add events to this WMSThreadPoolExecutor.
	 * This method Uses the provided BlockingQueue.
	 * @param name - Key for a WMSThreadPoolExecutor. This name helps to access the WMSThreadPoolExecutor.
	 * @param corePoolSize - see @link WMSThreadPoolExecutor
	 * @param maxPoolSize - see @link WMSThreadPoolExecutor
	 * @param keepAliveTime - see @link WMSThreadPoolExecutor
	 * @param wmstask - see @link WMSThreadPoolExecutor
	 * @param threadCreationLimit - see @link WMSThreadPoolExecutor
	 * @param bq - see @link WMSThreadPoolExecutor
	 * @return Returns true when successfully created else false
	 */
	public static boolean createNewExecutor(String name, int corePoolSize, int maxPoolSize, int keepAliveTime, WmsTask wmstask, int threadCreationLimit, BlockingQueue bq)
	{
		// A maxQueueLimit of 0 is used when none is given. getStats reports MaximumQueueLimit only
		// when it is above zero.
		return createNewExecutor(name, corePoolSize, maxPoolSize, keepAliveTime, wmstask, threadCreationLimit, bq, 0);
	}

	/**
	 * Adds a new WMSThreadPoolExecutor mapped to the provided name and calls the specified processTask method for each executing event. It uses WMSTPExecutorFactory.execute() method once this is created to add events to this WMSThreadPoolExecutor. This method Uses the provided BlockingQueue.
	 * @param name - Key for a WMSThreadPoolExecutor. This name helps to access the WMSThreadPoolExecutor.
	 * @param corePoolSize - see @link WMSThreadPoolExecutor
	 * @param maxPoolSize - see @link WMSThreadPoolExecutor
	 * @param keepAliveTime - see @link WMSThreadPoolExecutor
	 * @param wmstask - see @link WMSThreadPoolExecutor
	 * @param threadCreationLimit - see @link WMSThreadPoolExecutor
	 * @param bq - see @link WMSThreadPoolExecutor
	 * @param maxQueueLimit - see @link WMSThreadPoolExecutor
	 * @return Returns true when successfully created else false
	 */
	public static boolean createNewExecutor(String name, int corePoolSize, int maxPoolSize, int keepAliveTime, WmsTask wmstask, int threadCreationLimit, BlockingQueue bq, int maxQueueLimit)
	{
		return createNewExecutor(name, null, corePoolSize, maxPoolSize, keepAliveTime, wmstask, threadCreationLimit, bq, maxQueueLimit);
	}

	/**
	 * Adds a new WMSThreadPoolExecutor mapped to the provided name and calls the specified processTask method for each executing event. It uses WMSTPExecutorFactory.execute() method once this is created to add events to this WMSThreadPoolExecutor. This method Uses the provided BlockingQueue.
	 * @param name - Key for a WMSThreadPoolExecutor. This name helps to access the WMSThreadPoolExecutor.
	 * @param threadPrefix - Thread Prefix for the Executor Threads.
	 * @param corePoolSize - see @link WMSThreadPoolExecutor
	 * @param maxPoolSize - see @link WMSThreadPoolExecutor
	 * @param keepAliveTime - see @link WMSThreadPoolExecutor
	 * @param wmstask - see @link WMSThreadPoolExecutor
	 * @param threadCreationLimit - see @link WMSThreadPoolExecutor
	 * @param bq - see @link WMSThreadPoolExecutor
	 * @param maxQueueLimit - see @link WMSThreadPoolExecutor
	 * @return Returns true when successfully created else false
	 */
	public static boolean createNewExecutor(String name, String threadPrefix, int corePoolSize, int maxPoolSize, int keepAliveTime, WmsTask wmstask, int threadCreationLimit, BlockingQueue bq, int maxQueueLimit)
	{
		try
		{
			// With a prefix the executor is named "prefix/name", e.g. prefix "WMS" and name "chat"
			// give "WMS/chat". Only the bare name is used as the map key.
			StringBuffer tpeNameBuffer = new StringBuffer();
			if (threadPrefix != null)
			{
				tpeNameBuffer.append(threadPrefix).append("/");
			}
			tpeNameBuffer.append(name);

			// keepAliveTime is always taken as milliseconds.
			WMSThreadPoolExecutor wtpe = new WMSThreadPoolExecutor(tpeNameBuffer.toString(), corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, threadCreationLimit, bq, wmstask);
			wtpe.setMaxQueueLimit(maxQueueLimit);
			// Registered only after the queue limit is set, so a failure in either step leaves
			// nothing in the map. An existing entry with the same name is replaced, and the old
			// executor is not shut down here.
			executorMap.put(name, wtpe);
			logger.info("MG_WTPE --> Created new executor in WMSTPExecutorFactory");
			return true;
		}
		catch (Exception e)
		{
			// Any exception during creation is logged and reported as false rather than thrown.
			logger.log(Level.SEVERE, "MG_ERR --> Exception while creating new executor in WMSTPExecutorFactory ", e);
			return false;
		}

	}

	/**
	 * Adds a new WMSThreadPoolExecutor mapped to the provided name and calls the specified processTask method for each executing event. It uses WMSTPExecutorFactory.execute() method once this is created to add events to this WMSThreadPoolExecutor. This method Uses the Custom BufferedQueue
	 * @param name - see @link WMSTPExecutorFactory
	 * @param corePoolSize - see @link WMSThreadPoolExecutor
	 * @param maxPoolSize - see @link WMSThreadPoolExecutor
	 * @param keepAliveTime - see @link WMSThreadPoolExecutor
	 * @param wmstask - see @link WMSThreadPoolExecutor
	 * @param threadCreationLimit - see @link WMSThreadPoolExecutor
	 * @param bq - see @link WMSThreadPoolExecutor
	 * @return Returns true when successfully created else false
	 */
	public static boolean createNewExecutor(String name, int corePoolSize, int maxPoolSize, int keepAliveTime, WmsTask wmstask, int threadCreationLimit, BufferedQueue bq)
	{
		// Defaults maxQueueLimit to 0, and the next overload adds no thread prefix.
		return createNewExecutor(name, corePoolSize, maxPoolSize, keepAliveTime, wmstask, threadCreationLimit, bq, 0);
	}

	/**
	 * Adds a new WMSThreadPoolExecutor mapped to the provided name and calls the specified processTask method for each executing event. It uses WMSTPExecutorFactory.execute() method once this is created to add events to this WMSThreadPoolExecutor. This method Uses the Custom BufferedQueue
	 * @param name - see @link WMSTPExecutorFactory
	 * @param corePoolSize - see @link WMSThreadPoolExecutor
	 * @param maxPoolSize - see @link WMSThreadPoolExecutor
	 * @param keepAliveTime - see @link WMSThreadPoolExecutor
	 * @param wmstask - see @link WMSThreadPoolExecutor
	 * @param threadCreationLimit - see @link WMSThreadPoolExecutor
	 * @param bq - see @link WMSThreadPoolExecutor
	 * @param maxQueueLimit - see @link WMSThreadPoolExecutor
	 * @return Returns true when successfully created else false
	 */
	public static boolean createNewExecutor(String name, int corePoolSize, int maxPoolSize, int keepAliveTime, WmsTask wmstask, int threadCreationLimit, BufferedQueue bq, int maxQueueLimit)
	{
		return createNewExecutor(name, null, corePoolSize, maxPoolSize, keepAliveTime, wmstask, threadCreationLimit, bq, maxQueueLimit);
	}

	/**
	 * Adds a new WMSThreadPoolExecutor mapped to the provided name and calls the specified processTask method for each executing event. It uses WMSTPExecutorFactory.execute() method once this is created to add events to this WMSThreadPoolExecutor. This method Uses the Custom BufferedQueue
	 * @param name - see @link WMSTPExecutorFactory
	 * @param threadPrefix - Thread Prefix for the Executor Threads.
	 * @param corePoolSize - see @link WMSThreadPoolExecutor
	 * @param maxPoolSize - see @link WMSThreadPoolExecutor
	 * @param keepAliveTime - see @link WMSThreadPoolExecutor
	 * @param wmstask - see @link WMSThreadPoolExecutor
	 * @param threadCreationLimit - not used for the BufferedQueue executor
	 * @param bq - see @link WMSThreadPoolExecutor
	 * @param maxQueueLimit - see @link WMSThreadPoolExecutor
	 * @return Returns true when successfully created else false
	 */
	public static boolean createNewExecutor(String name, String threadPrefix, int corePoolSize, int maxPoolSize, int keepAliveTime, WmsTask wmstask, int threadCreationLimit, BufferedQueue bq, int maxQueueLimit)
	{
		try
		{
			StringBuffer tpeNameBuffer = new StringBuffer();
			if (threadPrefix != null)
			{
				tpeNameBuffer.append(threadPrefix).append("/");
			}
			tpeNameBuffer.append(name);
			// threadCreationLimit is not passed to the BufferedQueue constructor.
			WMSThreadPoolExecutor wtpe = new WMSThreadPoolExecutor(tpeNameBuffer.toString(), corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, bq, wmstask);
			// Unlike the BlockingQueue variant, the executor is put in the map before the queue
			// limit is set. If setMaxQueueLimit throws, the entry stays registered while false is
			// returned.
			executorMap.put(name, wtpe);
			wtpe.setMaxQueueLimit(maxQueueLimit);
			logger.info("MG_WTPE --> Created new executor in WMSTPExecutorFactory");
			return true;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "MG_ERR --> Exception while creating new executor in WMSTPExecutorFactory ", e);
			return false;
		}
	}

	public static void setTPEStatsHandler(AbsTPEStatHandler tpestatshandler)
	{
		// Delegates to the static setter on WMSThreadPoolExecutor; no executor from this map is
		// passed to it.
		WMSThreadPoolExecutor.setTPEStatsHandler(tpestatshandler);
	}

	/**
	 * This method is used to set the corepoolsize, the maximumpoolsize and the keep alive time. For executors with a blocking queue it also sets the thread creation limit.
	 * @param name - see @link WMSThreadPoolExecutor
	 * @param corePoolSize - see @link WMSThreadPoolExecutor
	 * @param maxPoolSize - see @link WMSThreadPoolExecutor
	 * @param keepAliveTime - see @link WMSThreadPoolExecutor
	 * @param threadCreationLimit - thread creation limit for executors with a blocking queue
	 * @return Returns true when updated successfully else false
	 */
	public static boolean updateExecutor(String name, int corePoolSize, int maxPoolSize, int keepAliveTime, int threadCreationLimit)
	{
		try
		{
			if (executorMap.containsKey(name))
			{
				// These steps are not rolled back. If a later one throws, the earlier changes stay
				// in place and false is returned.
				executorMap.get(name).setPoolSize(corePoolSize, maxPoolSize);
				executorMap.get(name).setKeepAliveTime(keepAliveTime, TimeUnit.MILLISECONDS);
				// threadCreationLimit is applied only for BlockingQueue executors;
				// BufferedQueue executors ignore it.
				if (executorMap.get(name).isBlockingQueue())
				{
					executorMap.get(name).setThreadCreationLimit(threadCreationLimit);
				}
				logger.info("MG_WTPE --> updated executor in WMSTPExecutorFactory");
				return true;
			}
			else
			{
				// An unknown name is logged and returns false; no executor is created.
				logger.info("MG_WTPE --> skipped updating WMSTPExecutorFactory because not initialized");
				return false;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "MG_ERR --> Exception while updating executor in WMSTPExecutorFactory ", e);
			return false;
		}
	}

	/**
	 * This method is used to assign tasks to the wmstpe and should always follow one of the following methods - WMSTPExecutorFactory.createNewExecutor.
	 * @param name - Name of the wmstpe mapped for a wmstpe.
	 * @param event - It is the object that needs to be executed by the wmstpe.
	 * @return true if executed else false
	 */
	public static boolean execute(String name, Object event)
	{
		// A null name or event throws NullPointerException here. Non-null arguments always pass on
		// to the lookup.
		if (name.equals(null) || event.equals(null))
		{
			throw new NullPointerException();
		}
		else
		{
			if (executorMap.containsKey(name))
			{
				// The event goes straight to the executor, so any exception it throws reaches the
				// caller.
				executorMap.get(name).execute(event);
				return true;
			}
			else
			{
				// An unregistered name returns false and the event is not queued anywhere.
				return false;
			}
		}
	}

	/**
	 * restarts all the wmstpe's added to the WMSTPExecutorFactory.
	 * @return returns true if successfully completes the process
	 */
	public static boolean restart()
	{
		// An empty map returns false without logging.
		if (executorMap.size() == 0)
		{
			return false;
		}
		else
		{
			Iterator<Entry<String, WMSThreadPoolExecutor>> iterator = executorMap.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, WMSThreadPoolExecutor> entry = iterator.next();
				// An exception from one executor stops the loop, so executors later in the
				// iteration are not restarted.
				entry.getValue().restart();
			}
			logger.info("MG_WTPE --> WMSTPExecutorFactory restart processs successfully completed");
			return true;
		}

	}

	/**
	 * restarts a specific wmstpe from the Factory
	 * @param name - Name of the wmstpe mapped for a wmstpe
	 * @return Returns whether restarted successfully or not.
	 * @throws Exception - if the name provided is wrong.
	 */
	public static boolean restart(String name) throws Exception
	{
		if (executorMap.containsKey(name))
		{
			executorMap.get(name).restart();
			return true;
		}
		else
		{
			// An unknown name throws here, unlike execute and clearQueue, which return false.
			throw new Exception("Invalid Executor Name");
		}
	}

	/**
	 * Shuts down all the wmstpe's added to the WMSTPExecutorFactory.
	 * @return true when shuts down completed else false.
	 */
	public static boolean shutdown()
	{
		logger.info("MG_WTPE --> WMSTPExecutorFactory shutdown processs started");
		// The start line is logged even when there is nothing to shut down and false is returned.
		if (executorMap.size() == 0)
		{
			return (false);
		}
		else
		{
			Iterator<Entry<String, WMSThreadPoolExecutor>> iterator = executorMap.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, WMSThreadPoolExecutor> entry = iterator.next();
				// Executors stay in the map after shutdown, so execute still finds them by name.
				entry.getValue().shutdown();
			}
			logger.info("MG_WTPE --> WMSTPExecutorFactory shutdown processs successfully completed");
			return true;
		}
	}

	
	/**
	 * Returns false for an unknown name instead of throwing.
	 */
	protected static boolean clearQueue(String name)
	{
		if (executorMap.containsKey(name))
		{
			executorMap.get(name).clearQueue();
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * This shuts down a WMSThreadpoolexecutor mapped to a name. @see WMSThreadPoolExecutor.shutdown();
	 * @param name for a WMSThreadPoolExecutor.
	 * @return true when successfully executed
	 * @throws Exception - when no executor is mapped to the name
	 */
	public static boolean shutdown(String name) throws Exception
	{
		if (executorMap.containsKey(name))
		{
			executorMap.get(name).shutdown();
			return true;
		}
		else
		{
			throw new Exception("Invalid Executor Name");
		}

	}

	/**
	 * Returns all the data related to all the WMSThreadPoolExecutor in map format.
	 * @return returns the data related to all the wmstpe's. Here the wmstpe name is the key.
	 */
	public static Hashtable<String, Hashtable<String, String>> getDetailedStats()
	{
		Hashtable<String, Hashtable<String, String>> threadDetails = new Hashtable<String, Hashtable<String, String>>();
		// Unlike getStats(), an empty map yields an empty table with no placeholder entry.
		for (String name : executorMap.keySet())
		{
			threadDetails.put(name, WMSTPExecutorFactory.getStats(name));
		}
		return threadDetails;
	}

	/**
	 * Returns corepoolsize for each wmstpe.
	 * @return returns the corepoolsize for the wmstpe. Here the wmstpe name is the key.
	 */
	public static Hashtable<String, String> getCorePoolSize() throws Exception
	{
		// Values are decimal strings keyed by executor name. An empty map yields an empty table.
		Hashtable<String, String> ht = new Hashtable<String, String>();
		Iterator<Entry<String, WMSThreadPoolExecutor>> iterator = executorMap.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, WMSThreadPoolExecutor> entry = iterator.next();
			ht.put(entry.getKey(), Integer.toString(entry.getValue().getCorePoolSize()));
		}
		return ht;

	}

	/**
	 * Returns maximumpoolSize for each wmstpe.
	 * @return returns the maximumpoolsize for the wmstpe. Here the wmstpe name is the key.
	 */
	public static Hashtable<String, String> getMaximumPoolSize() throws Exception
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		Iterator<Entry<String, WMSThreadPoolExecutor>> iterator = executorMap.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, WMSThreadPoolExecutor> entry = iterator.next();
			ht.put(entry.getKey(), Integer.toString(entry.getValue().getMaximumPoolSize()));
		}
		return ht;
	}

	/**
	 * Returns the largest poolsize that ever occured for each wmstpe.
	 * @return returns the Largest poolsize for the wmstpe. Here the wmstpe name is the key.
	 */
	public static Hashtable<String, String> getLargestPoolSize() throws Exception
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		Iterator<Entry<String, WMSThreadPoolExecutor>> iterator = executorMap.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, WMSThreadPoolExecutor> entry = iterator.next();
			ht.put(entry.getKey(), Integer.toString(entry.getValue().getLargestPoolSize()));
		}
		return ht;
	}

	/**
	 * Returns current poolsize for each wmstpe.
	 * @return returns the current poolsize for the wmstpe. Here the wmstpe name is the key.
	 */
	public static Hashtable<String, String> getCurrentPoolSize() throws Exception
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		Iterator<Entry<String, WMSThreadPoolExecutor>> iterator = executorMap.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, WMSThreadPoolExecutor> entry = iterator.next();
			ht.put(entry.getKey(), Integer.toString(entry.getValue().getCurrentPoolSize()));
		}
		return ht;
	}

	/**
	 * Returns Active Poolsize for each wmstpe.
	 * @return returns the active poolsize for the wmstpe. Here the wmstpe name is the key.
	 */
	public static Hashtable<String, String> getActivePoolSize() throws Exception
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		Iterator<Entry<String, WMSThreadPoolExecutor>> iterator = executorMap.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, WMSThreadPoolExecutor> entry = iterator.next();
			ht.put(entry.getKey(), Integer.toString(entry.getValue().getActivePoolSize()));
		}
		return ht;

	}

	/**
	 * Returns Active Poolsize for the particular wmstpe.
	 * @return returns the active poolsize for the wmstpe if found else throws exception
	 * @throws Exception - No Such Element Found
	 */
	public static int getActivePoolSize(String name) throws Exception
	{
		if (executorMap.containsKey(name))
		{
			return executorMap.get(name).getActivePoolSize();
		}
		else
		{
			throw new Exception("Invalid Executor Name");
		}
	}

	/**
	 * Returns Queue size for the particular wmstpe.
	 * @return returns the queue size for the wmstpe if found else throws exception
	 * @throws Exception - No Such Element Found
	 */
	public static int getQueueSize(String name) throws Exception
	{
		if (executorMap.containsKey(name))
		{
			return executorMap.get(name).getQueueSize();
		}
		else
		{
			throw new Exception("Invalid Executor Name");
		}
	}
	
	public static int getQueueRemainingCapacity(String name) throws Exception
	{
		if (executorMap.containsKey(name))
		{
			return executorMap.get(name).getQueueRemainingCapacity();
		}
		else
		{
			throw new Exception("Invalid Executor Name");
		}
	}

	public static Hashtable<String, String> getQueueRemainingCapacity() throws Exception
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		for(Entry<String, WMSThreadPoolExecutor> entry :executorMap.entrySet())
		{
			ht.put(entry.getKey(), Integer.toString(entry.getValue().getQueueRemainingCapacity()));
		}
		return ht;
	}

	/**
	 * Returns the queue size for each wmstpe.
	 * @return returns the queue size for the wmstpe. Here the wmstpe name is the key.
	 */

	public static Hashtable<String, String> getQueueSize() throws Exception
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		Iterator<Entry<String, WMSThreadPoolExecutor>> iterator = executorMap.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, WMSThreadPoolExecutor> entry = iterator.next();
			ht.put(entry.getKey(), Integer.toString(entry.getValue().getQueueSize()));
		}
		return ht;
	}

	/**
	 * Returns Completed tasks stats for each wmstpe.
	 * @return returns the Completed taskcount for the wmstpe. Here the wmstpe name is the key.
	 */
	public static Hashtable<String, String> getCompletedTaskCount() throws Exception
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		Iterator<Entry<String, WMSThreadPoolExecutor>> iterator = executorMap.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, WMSThreadPoolExecutor> entry = iterator.next();
			ht.put(entry.getKey(), Long.toString(entry.getValue().getCompletedTaskCount()));
		}
		return ht;
	}

	/**
	 * Returns Completed tasks stats for a particular wmstpe.
	 * @return returns the Completed taskcount for the wmstpe if found else throws exception
	 * @throws Exception - No Such Element Found
	 */
	public static long getCompletedTaskCount(String name) throws Exception
	{
		if (executorMap.containsKey(name))
		{
			return executorMap.get(name).getCompletedTaskCount();
		}
		else
		{
			throw new Exception("Invalid Executor Name");
		}
	}

	/**
	 * Returns totaltaskcount for each wmstpe.
	 * @return returns the Total taskcount for the wmstpe. Here the wmstpe name is the key.
	 */

	public static Hashtable<String, String> getTotalTaskCount() throws Exception
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		Iterator<Entry<String, WMSThreadPoolExecutor>> iterator = executorMap.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, WMSThreadPoolExecutor> entry = iterator.next();
			ht.put(entry.getKey(), Long.toString(entry.getValue().getTotalTaskCount()));
		}
		return ht;
	}

	/**
	 * Returns totaltaskcount for the particular wmstpe.
	 * @return returns the Total taskcount for the wmstpe if found else throws exception
	 * @throws Exception - No Such Element Found
	 */
	public static long getTotalTaskCount(String name) throws Exception
	{
		if (executorMap.containsKey(name))
		{
			return executorMap.get(name).getTotalTaskCount();
		}
		else
		{
			throw new Exception("Invalid Executor Name");
		}
	}

	public static Hashtable<String, Hashtable<String, String>> getStats()
	{
		Hashtable<String, Hashtable<String, String>> returnHash = new Hashtable<String, Hashtable<String, String>>();
		// The "result" placeholder is added only when the map is empty at this check.
		if (executorMap.size() == 0)
		{
			Hashtable<String, String> ht = new Hashtable<String, String>();
			ht.put("status", "No data Available");
			returnHash.put("result", ht);
		}
		for (String name : executorMap.keySet())
		{
			returnHash.put(name, getStats(name));
		}
		return returnHash;
	}

	public static Hashtable<String, String> getStats(String name)
	{

		Hashtable<String, String> table = new Hashtable<String, String>();
		// An unknown name yields an empty table, not an exception.
		WMSThreadPoolExecutor executor = executorMap.get(name);
		if(executor != null){
			// Active and current sizes are read once, so WaitingThreadSize agrees with the values
			// reported beside it. For example, current 8 and active 5 give 3.
			int activePoolSize = executor.getActivePoolSize();
			int currentPoolSize = executor.getCurrentPoolSize();
			table.put("CorePoolSize", Integer.toString(executor.getCorePoolSize()));
			table.put("MaxPoolSize", Integer.toString(executor.getMaximumPoolSize()));
			// KeepAliveTime carries a " ms" suffix, so it is not a bare number like the other
			// entries.
			table.put("KeepAliveTime", Long.toString(executor.getKeepAliveTime(TimeUnit.MILLISECONDS)) + " ms");
			table.put("CompletedTaskCount", Long.toString(executor.getCompletedTaskCount()));
			table.put("ActivePoolSize", Integer.toString(activePoolSize));
			table.put("LargestPoolSize", Integer.toString(executor.getLargestPoolSize()));
			table.put("LargestActivePoolSize", Integer.toString(executor.getLargestActivePoolSize()));
			table.put("CurrentPoolSize", Integer.toString(currentPoolSize));
			table.put("WaitingThreadSize", Integer.toString(currentPoolSize - activePoolSize));
	
			// MaximumQueueLimit and BlockedCount appear only when positive. A missing key means
			// the value was zero or less.
			if (executor.getMaxQueueLimit() > 0)
			{
				table.put("MaximumQueueLimit", Integer.toString(executor.getMaxQueueLimit()));
			}
			if (executor.getBlockedCount() > 0)
			{
				table.put("BlockedCount", Long.toString(executor.getBlockedCount()));
			}
	
			// Exactly one of BlockingQueueSize or BufferedQueueSize is present, chosen by whether
			// getBlockingQueue() returns null.
			if (executor.getBlockingQueue() != null)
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
}
