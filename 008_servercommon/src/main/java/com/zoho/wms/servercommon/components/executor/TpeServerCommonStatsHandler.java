/*
 * Records executor statistics for a server, writing one row per task arrival, completion or block,
 * tagged with the server type and cluster from DC. A background thread pushes thread-pool and
 * queue-size snapshots from WMSThreadPoolExecutorInventory about once a minute. Building the
 * single instance through getInstance loads five stat definitions, initializes StatsDB when they
 * load, and starts that thread. Uncaught errors are posted as a thread message with a shortened
 * stack trace and counted as an error.
 */
package com.zoho.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.builder.cliq.MessageBuilder;
import com.adventnet.wms.servercommon.builder.cliq.TextBuilder;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.threadinfo.ThreadMessageBuilder;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

public class TpeServerCommonStatsHandler extends AbsTPEStatHandler
{
	/**
	 * Minute timestamp for the current collector round, written by the collector thread before
	 * that round's writes.
	 */
	private long timekey;

	private static TpeServerCommonStatsHandler statsHandler;

	private static Logger logger = Logger.getLogger(TpeServerCommonStatsHandler.class.getName());

	private TpeServerCommonStatsHandler()
	{
		// Building the instance starts the collector thread, so the synchronized getInstance keeps
		// this to one collector.
		initInfluxStatsConf();
	}

	private void initInfluxStatsConf()
	{
		Hashtable<String, String> statsDefs = new Hashtable<String, String>();
		statsDefs.put("tpeinstats", "[[qos,qos_executor,,tpeinstats,false],[servertype,cluster,executor,queuetype],[],[eventcount]]");
		statsDefs.put("tpeoutstats", "[[qos,qos_executor,,tpeoutstats,false],[servertype,cluster,executor,queuetype],[],[eventcount,executiontime]]");
		statsDefs.put("tpethreadstats", "[[qos,qos_executor,,tpethreadstats,true],[servertype,cluster,executor,queuetype],[],[corepoolsize,maxpoolsize,largestpoolsize,activepoolsize,newthreadstarted]]");
		statsDefs.put("tpebqstats", "[[qos,qos_executor,,tpebqstats,true],[servertype,cluster,executor,queuetype],[],[size]]");
		statsDefs.put("tpeblockedstats", "[[qos,qos_executor,,tpeblockedstats,false],[servertype,cluster,executor,queuetype,reason],[],[eventcount]]");

		// The collector below is started even if the definitions fail to load.
		if (StatsConf.loadStatsKeyDef(statsDefs))
		{
			StatsDB.initialize();
		}
		TpeStatsCollector tpestats = new TpeStatsCollector();
		tpestats.start();
		logger.info("MG --> TPEStatsHandler Initialised");
	}

	/**
	 * Truncates the current time to the start of a minute, first moving one minute ahead when
	 * isPeriodicCollector is false. At 10:07:42.500, true gives 10:07:00.000 and false gives
	 * 10:08:00.000.
	 */
	long getTimeKey(boolean isPeriodicCollector)
	{
		Calendar cal = Calendar.getInstance();
		if (!isPeriodicCollector)
		{
			cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + 1);
		}
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	@Override
	protected void addTPEInStats(String name, String queueType)
	{
		StatsDB.addData(new Object[] { "tpeinstats", DC.getServertype(), DC.getCluster(), name, queueType, 1 });
	}

	@Override
	protected void addTPEOutStats(String name, String queueType, long executiontime)
	{
		StatsDB.addData(new Object[] { "tpeoutstats", DC.getServertype(), DC.getCluster(), name, queueType, 1, executiontime });
	}

	@Override
	protected void addTPEBlockedStats(String name, String queueType, String reason)
	{
		// Unlike in the other two methods, reason comes after queueType here, matching the tag
		// order of the blocked-stats definition.
		StatsDB.addData(new Object[] { "tpeblockedstats", DC.getServertype(), DC.getCluster(), name, queueType, reason, 1 });
	}

	public static synchronized TpeServerCommonStatsHandler getInstance()
	{
		if (statsHandler == null)
		{
			statsHandler = new TpeServerCommonStatsHandler();
		}
		return statsHandler;
	}

	@Override
	protected void handleError(String name, String queueType, Error e)
	{
		// After posting the message, the error is also counted as an uncaught error under the
		// thread-monitor module code.
		MessageBuilder mb = ThreadMessageBuilder.getMessageBuilder();
		TextBuilder tb = new TextBuilder();
		tb.setText(e.toString());
		mb.add("Error occurred in Wmstpe in Thread " + Thread.currentThread().getName(), tb);
		tb.setText(getStackTraceAsString(e.getStackTrace(), 5));
		mb.add("__StackTrace__", tb);
		ThreadMessageBuilder.postException(mb);
		StatsDB.recordError(ComponentConstants.ThreadMonitor.getModuleCode(), ComponentConstants.ThreadMonitor.UNCAUGHT_ERROR.getErrorCode(), 1l);
	}

	public static String getStackTraceAsString(StackTraceElement[] stackTrace, int line)
	{
		StringBuilder sb = new StringBuilder();
		int c = 1;
		for (StackTraceElement element : stackTrace)
		{
			sb.append(element.toString()).append("\n");
			if (c > line)
			{
				sb.append(" ......");
				break;
			}
			c++;
		}
		return sb.toString();
	}

	class TpeStatsCollector extends Thread
	{
		TpeStatsCollector()
		{
			super("WMSTPE/-statscollector");
		}

		public void run()
		{
			try
			{
				while (true)
				{
					// Uses the current minute when StatsConf asks for collection at the start of
					// the minute, otherwise the next minute.
					timekey = getTimeKey(StatsConf.collectAtStartofMin());
					Hashtable<String, Hashtable<String, String>> threadStats = WMSThreadPoolExecutorInventory.getThreadStats();
					Hashtable<String, String> bqStats = WMSThreadPoolExecutorInventory.getBQStats();

					for (Map.Entry<String, Hashtable<String, String>> entry : threadStats.entrySet())
					{
						String executor = entry.getKey();
						Hashtable<String, String> stats = entry.getValue();

						// Executors whose pool never held a thread get no thread row. A missing or
						// non-numeric value throws NumberFormatException, which is not caught here
						// and ends the collector.
						long largestPoolSize = Long.parseLong(stats.get("LargestPoolSize"));
						if (largestPoolSize > 0)
						{
							StatsDB.addDataInstant(timekey, new Object[] { "tpethreadstats", DC.getServertype(), DC.getCluster(), executor, stats.get("queueType"), stats.get("CorePoolSize"),
									stats.get("MaxPoolSize"), stats.get("LargestPoolSize"), stats.get("LargestActivePoolSize"), stats.get("newThreadsStarted") });
						}
						// A queue-size row is written only for executors that also appear in the
						// queue snapshot.
						if (bqStats.containsKey(executor))
						{
							StatsDB.addDataInstant(timekey, new Object[] { "tpebqstats", DC.getServertype(), DC.getCluster(), executor, stats.get("queueType"), bqStats.get(executor) });
						}
					}
					// Rounds run one minute apart plus collection time. An interrupt during this
					// sleep ends the thread.
					Thread.sleep(60000);
				}
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
