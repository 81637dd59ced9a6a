/*
 * Stand-in for the server framework's stats settings (com.adventnet.wms.servercommon.stats.influx.conf),
 * which can't be had: definitions are kept in memory; the collection time comes from a system property.
 */
package com.adventnet.wms.servercommon.stats.influx.conf;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatsConf
{
	private static final Map<String, String> DEFINITIONS = new ConcurrentHashMap<>();

	public static boolean loadStatsKeyDef(Hashtable<String, String> statsDefs)
	{
		DEFINITIONS.putAll(statsDefs);
		return !statsDefs.isEmpty();
	}

	/** true: periodic stats are filed under the start of the current minute (property stats.collectAtStartofMin) */
	public static boolean collectAtStartofMin()
	{
		return Boolean.getBoolean("stats.collectAtStartofMin");
	}
}
