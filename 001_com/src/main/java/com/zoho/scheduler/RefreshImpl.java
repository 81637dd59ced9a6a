/*
 * Passes a refreshed job list to the queue processor of the current queue. New-job refills go to
 * giveJob, which keeps the refresh state as it was. Other refills go to addAndGiveJob, which may
 * schedule the next refresh. notifyNextRefresh asks for one at the current time.
 */
package com.zoho.scheduler;

import java.util.List;

public class RefreshImpl implements IRefresh
{

	@Override
	public void fillQueuedData(List<QueuedJob> nextJobList,boolean isNewJobAdded,Queue queue) throws Exception 
	{
	   Long queueID = TableNameHandler.getQueueID();
	   IQueueProcessor queueProcessor = ProxyFactory.getInstance().getIQueueProcessor(queueID); 
	   if(isNewJobAdded)
	   {
		   queueProcessor.giveJob(nextJobList);
	   }
	   else
	   {
	   	queueProcessor.addAndGiveJob(nextJobList,queue);
	   }
	   
	}
	
	@Override
	public void notifyNextRefresh() throws Exception
	{
		Long queueID = TableNameHandler.getQueueID();
		long time =System.currentTimeMillis();
		RefreshManager.notifyNextRefresh(queueID, time);
	}

}
