package com.zoho.scheduler;

import java.util.List;

/**
 * Implementations receive queued jobs as a list per call, not one at a time.
 */
public interface IRefresh
{
	//if the second arguement is true then the final optional arguement should not be null
	public void fillQueuedData(List<QueuedJob> qJs, boolean nextRefresh, Queue qi) throws Exception;
	
	public void notifyNextRefresh() throws Exception;
}
