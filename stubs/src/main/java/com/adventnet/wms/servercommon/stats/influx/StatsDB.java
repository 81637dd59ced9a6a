/*
 * Stand-in for the server framework's Influx stats writer (com.adventnet.wms.servercommon.stats.influx),
 * which can't be had: each stats row and error count is written to the log instead of a time-series database.
 */
package com.adventnet.wms.servercommon.stats.influx;

import java.util.Arrays;
import java.util.logging.Logger;

public class StatsDB
{
	private static final Logger LOGGER = Logger.getLogger(StatsDB.class.getName());
	private static volatile boolean initialized;

	public static void initialize()
	{
		initialized = true;
	}

	public static void addData(Object[] row)
	{
		addDataInstant(System.currentTimeMillis(), row);
	}

	/** timeKey: the time (ms) the row is filed under */
	public static void addDataInstant(long timeKey, Object[] row)
	{
		if (initialized)
		{
			LOGGER.info("stats @" + timeKey + " " + Arrays.toString(row));
		}
	}

	public static void recordError(int moduleCode, int errorCode, long count)
	{
		LOGGER.info("error module=" + moduleCode + " code=" + errorCode + " count=" + count);
	}
}
