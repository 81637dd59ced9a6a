/*
 * Stand-in for the server framework's data-centre facts (com.adventnet.wms.servercommon.dc), which
 * can't be had: read from the system properties servertype and cluster.
 */
package com.adventnet.wms.servercommon.dc;

public class DC
{
	public static String getServertype()
	{
		return System.getProperty("servertype", "local");
	}

	public static String getCluster()
	{
		return System.getProperty("cluster", "local");
	}
}
