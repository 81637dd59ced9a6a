/*
 * Stand-in for the messaging framework's Influx stats writer (com.adventnet.wms.common.stats.influx),
 * which can't be had: each stats row is written to the log instead of a time-series database.
 */
package com.adventnet.wms.common.stats.influx;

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

	/** row: stats key name, then its tag, field and value entries in the order of its definition */
	public static void addData(Object[] row)
	{
		if (initialized)
		{
			LOGGER.info("stats " + Arrays.toString(row));
		}
	}
}
