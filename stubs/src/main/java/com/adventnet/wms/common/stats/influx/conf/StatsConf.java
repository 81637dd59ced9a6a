/*
 * Stand-in for the messaging framework's stats key definitions (com.adventnet.wms.common.stats.influx.conf),
 * which can't be had: definitions are kept in memory.
 */
package com.adventnet.wms.common.stats.influx.conf;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatsConf
{
	private static final Map<String, String> DEFINITIONS = new ConcurrentHashMap<>();

	/** @return true when at least one definition was given */
	public static boolean loadStatsKeyDef(Hashtable<String, String> statsDefs)
	{
		DEFINITIONS.putAll(statsDefs);
		return !statsDefs.isEmpty();
	}
}
