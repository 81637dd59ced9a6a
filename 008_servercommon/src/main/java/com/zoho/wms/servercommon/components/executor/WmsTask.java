package com.zoho.wms.servercommon.components.executor;

/**
 * The work of a WMSThreadPoolExecutor: each queued event is passed to handle on a worker thread.
 */
public interface WmsTask
{
	void handle(Object event) throws Exception;
}
