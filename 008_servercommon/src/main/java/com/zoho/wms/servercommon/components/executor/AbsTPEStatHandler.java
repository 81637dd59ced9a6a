/*
 * Declares hooks for reporting task arrival, completion time, blocking with a reason, and errors,
 * per executor and queue type.
 */
package com.zoho.wms.servercommon.components.executor;

public abstract class AbsTPEStatHandler
{
	protected abstract void addTPEInStats(String name,String queuetype);
	protected abstract void addTPEOutStats(String name,String queuetype,long executiontime);
	protected abstract void addTPEBlockedStats(String name,String queuetype,String reason);
	protected abstract void handleError(String tpeName, String queueType, Error e);
}
