/*
 * Hands jobs from an in-memory queue to the free threads of a worker session, with all shared
 * state guarded by one lock object from TableNameHandler. A finished job comes in through
 * submitAndProcessNextJob: its next run time is worked out outside the lock, then under the lock
 * the job leaves the session and the running map, its time goes into the update map, and free
 * threads are refilled. When the waiting list runs dry, a refresh is requested from RefreshManager
 * once, tracked by the isNotifiedForRefill flag. The refreshed jobs come back through giveJob or
 * addAndGiveJob. Session registration and deregistration run under the same lock.
 */
package com.zoho.scheduler;

import com.zoho.scheduler.metrics.JobStats;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueProcessorImpl implements IQueueProcessor 
{
	  private static final Logger LOGGER = Logger.getLogger("com.zoho.scheduler");
	  
	  /**
	   * Static, so setServerShutdown stops dispatch for every instance in the JVM. Volatile, so
	   * giveNextJobToSession sees the change without holding the lock. Nothing here sets it back
	   * to false.
	   */
	  private static volatile boolean stopJobDispatch = false;

	  /**
	   * Set the server status as Down.
	   */
	  
	  @Override
	  public void setServerShutdown()
	  {
		  stopJobDispatch = true;
		  LOGGER.log(Level.INFO, "Server shutting down. Further job dispatch will be stopped.");
	  }
	  
	  @Override
	  public void submitAndProcessNextJob(QueuedJob job) throws Exception
	  {
		  	SessionDetails details = TableNameHandler.getSessionDetails();
		    QueuedData queuedData = TableNameHandler.getQueuedData();
		    Object mutex = TableNameHandler.getLockObject();
		    // A value of -1 means no reschedule. It stays -1 when the reschedule flag is off, when
		    // the job is not in the running map, or when rescheduling fails.
		    long rescheduleTime = -1;
		    
		    if(!job.getExecutionStatus()){
		    	// The failure is counted before the dequeue check, so it is counted even when the
		    	// session no longer holds the job.
		    	TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.jobsExecutionFailed);
		    }
		    
		    if(job.getRescheduleFlag())
		    	rescheduleTime = getRescheduleTime(job, queuedData);
		    synchronized(mutex)
		    {
			    boolean isDequeued = details.deQueueJob(job);
			    // Only a job the session still holds is processed. A late or repeated completion,
			    // for example after the session was deregistered, changes nothing.
			    if(isDequeued)
			    {
			    	queuedData.removeFromRunningJob(job);
			    	if(rescheduleTime != -1)
			    		queuedData.addInUpdateMap(job, rescheduleTime);
			    	// The finished job freed a thread, so more jobs are pulled from the list
			    	// straight away.
			    	giveNextJobToSession();
			    }
		    }
		    
	  }

	  /**
	   * Works on the copy of the job in the running map, matched by job ID and schema, and first
	   * copies the reported finish time and status onto it. Rescheduler returning -1 means there
	   * is no further run, so the job is deleted. Any exception is logged and turned into -1, so
	   * the completion still goes through.
	   */
	  private long getRescheduleTime(QueuedJob queuedJob,
				QueuedData queuedData) throws Exception
	  {
		  	long rescheduleTime = System.currentTimeMillis();
			try{
				QueuedJob job = queuedData.getFromRunningJob(queuedJob);
				if(job==null ){
					LOGGER.log(Level.INFO, "Job was not in runningJobList . So returning -1 for job :"+queuedJob.getJobID()+", "+queuedJob.getQueueID());
					return -1;
				}
				  job.setJobFinishTime(queuedJob.getJobFinishTime());
				  job.setExecutionStatus(queuedJob.getExecutionStatus());
				  rescheduleTime =  Rescheduler.getNextScheduleTime(job);
				  LOGGER.log(Level.FINE,"job : {0} finishTime : {1} scheduleID : {2} rescheduletime : {3}",new Object[]{job.getJobID(),job.getJobFinishTime(),job.getScheduleID(),rescheduleTime});
				  if(rescheduleTime == -1)
				  {
					  ProxyFactory.getInstance().getIJobScheduler().delete(job.getJobID(), job.getSchema());
				  }
			}
			catch(Exception excp)
			{
				LOGGER.log(Level.INFO,"not able to reschedule.",excp);
			    rescheduleTime = -1;
			}
			return rescheduleTime;
	}
	  
	/**
	 * Callers hold the lock. For example, with 3 free threads and 1 waiting job, the first pass
	 * enqueues that job. The second pass finds the list empty, so getNextJob requests a refresh
	 * unless one is pending, and the loop stops.
	 */
	private void giveNextJobToSession() throws Exception
	{
		if(stopJobDispatch)
		{
			return;
		}
		SessionDetails details = TableNameHandler.getSessionDetails();
	  	QueuedData queuedData = TableNameHandler.getQueuedData();
	  	int freeThreads = details.getFreeThreadCount();
	  	LOGGER.log(Level.FINE,"Free Threads in Session details is : "+freeThreads);
	  	for(int i =0 ; i < freeThreads ; i++)
	  	{
	  		QueuedJob job = getNextJob(queuedData);
	  		LOGGER.log(Level.FINEST,"Next job is : "+job);
	  		if(job == null)
	  			break;
	  		details.enQueueJob(job);
	  	}
	}
	
	/**
	 * Only drops the jobs from the running map. They do not go back into the waiting list, but
	 * refillJobList will accept them again from a later refill.
	 */
	private void reAssignJob(List<QueuedJob> runningJobListInSession) throws Exception {
		QueuedData queuedData = TableNameHandler.getQueuedData();
		for(QueuedJob job : runningJobListInSession)
		{
			queuedData.removeFromRunningJob(job);
		}
	}


	@Override
	public QueuedJob getNextJob() throws Exception
	{
		Object mutex = TableNameHandler.getLockObject();
		QueuedData queuedData = TableNameHandler.getQueuedData();
		QueuedJob job;
		synchronized(mutex)
		{
			job = getNextJob(queuedData);
		}
		return job;
	}
	
	/**
	 * Moves the head of the waiting list into the running map. When the list is empty and no
	 * refresh is pending, it asks for an immediate refresh and marks it pending, so later calls do
	 * not ask again.
	 */
	private QueuedJob getNextJob(QueuedData queuedData) throws Exception
	{
		Long queueID = TableNameHandler.getQueueID();
		QueuedJob nextJob = null;
		if(queuedData.isJobAvailable())
		{
			nextJob = queuedData.getNextJob();
			queuedData.addInRunningJob(nextJob);
		}
		else if(!queuedData.isNotifiedForRefill)
		{
			LOGGER.log(Level.FINE,"Refresh Called from getNextJob for queue : "+queueID);
			notifyRefresh(queuedData, System.currentTimeMillis());
		}
		return nextJob;
	}
	
	@Override
	public void addAndGiveJob(List<QueuedJob> nextJobList,Queue queue) throws Exception 
	{
			Object mutex = TableNameHandler.getLockObject();
			
			synchronized(mutex)
			{
				checkAndGiveJob(nextJobList,queue);
			}
	}
	
	private void checkAndGiveJob(List<QueuedJob> jobList,Queue queue) throws Exception
	{

		QueuedData queuedData = TableNameHandler.getQueuedData();
		Long queueID = TableNameHandler.getQueueID();
		// This adds jobs only when the waiting list is empty. Jobs still left from before are
		// dispatched through the isJobAvailable check.
		boolean isJobsAdded = queuedData.refillJobList(jobList);
		LOGGER.log(Level.FINE,"Jobs given to queue id : {0} with job list : {1} is job added : {2}", new Object[]{queueID, jobList.toString(), isJobsAdded});
		
		if(isJobsAdded || queuedData.isJobAvailable())
		{
			LOGGER.log(Level.INFO,"jobs refilled for queue : {0}, No.of.JobsQueried: {1}", new Object[]{queueID, jobList.size()});
			disableNotifyAndGiveNextJob(false, queuedData);
		}       
		// If threads are still free after dispatch, the next refresh is scheduled one refresh
		// interval ahead, and the pending flag stays true. For example, an interval of 30 gives
		// now plus 30000 ms. Otherwise the flag is cleared, so the next empty getNextJob asks for
		// a refresh at once.
		if(isFreeThreadsAvailable())
		 {
			LOGGER.log(Level.FINE,"Refresh Called from addAndGiveJob of Queue : "+queueID);
		    long time = System.currentTimeMillis()+queue.getRefreshInterval()*1000;
		    notifyRefresh(queuedData, time);
		 }
		else{
			queuedData.setNotifiedForRefresh(false);
		}
	}
	
	/**
	 * The flag is forced to true while dispatching, so getNextJob calls inside do not request a
	 * refresh. The finally block sets it to isNotify even when dispatch fails. A Throwable is
	 * logged, not rethrown.
	 */
	private void disableNotifyAndGiveNextJob(boolean isNotify,QueuedData queuedData){
		try{
			queuedData.setNotifiedForRefresh(true);
			giveNextJobToSession();
		}
		catch(Throwable excp){
			LOGGER.log(Level.SEVERE,"Exception while giving next job to session ",excp);
		}
		finally{
			queuedData.setNotifiedForRefresh(isNotify);
		}
	}
	
	/**
	 * @param jobList List of jobs to be dispatched
	 */
	@Override
	public void giveJob(List<QueuedJob> jobList) throws Exception
	{
		QueuedData queuedData = TableNameHandler.getQueuedData();
		Object mutex = TableNameHandler.getLockObject();
		boolean isNotified = false;
		synchronized(mutex)
		{
			boolean isRefilled = queuedData.refillJobList(jobList);
			if(isRefilled){
				// Keeps whatever refresh state held before, because a new-job refill is not an
				// answer to a refresh request.
				isNotified = queuedData.isNotifiedForRefill; 
				disableNotifyAndGiveNextJob(isNotified, queuedData);
			}
		}
	}
	
	private void notifyRefresh(QueuedData queuedData, long time)throws Exception {
		// Set before notifying, so that another call made under the lock sees the request as
		// pending.
		queuedData.setNotifiedForRefresh(true);
		Long queueID = TableNameHandler.getQueueID();
		RefreshManager.notifyNextRefresh(queueID, time);
	}

	private boolean isFreeThreadsAvailable() throws Exception {
		SessionDetails details = TableNameHandler.getSessionDetails();
		int noOfThreads = details.getFreeThreadCount();
		LOGGER.log(Level.FINE,"No of free threads after check and add is : "+noOfThreads );
		if(noOfThreads > 0)
			return true;
		else
			return false;
	}

	@Override
	public void registerSession() throws Exception
	{
		Object mutex = TableNameHandler.getLockObject();
		synchronized(mutex)
		{
			SessionDetails details =  TableNameHandler.getSessionDetails();
			Session session = TableNameHandler.getSession();
			details.registerSession(session);
			QueuedData queuedData = TableNameHandler.getQueuedData();
			// A new session gets work promptly: a refresh is asked for now unless one is already
			// pending.
			if(!queuedData.isNotifiedForRefill)
				notifyRefresh(queuedData,System.currentTimeMillis());
		}
	}
	
	@Override
	public void deRegisterSession() throws Exception
	{
		Object mutex = TableNameHandler.getLockObject();
		synchronized(mutex)
		{
			SessionDetails details =  TableNameHandler.getSessionDetails();
			Session session = TableNameHandler.getSession();
			// The session's running jobs come back here and are removed from the running map. Then
			// that session's pending reschedule times are drained and sent to the queue manager.
			// getUpdateMapForSession gives null when nothing at all is pending.
			List<QueuedJob> runningJobs = details.deRegisterSession(session);
			if(runningJobs != null)
			{
				LOGGER.log(Level.FINE,"jobs reassigned are : "+runningJobs.toString());
				TableNameHandler.getQueuedData();
				reAssignJob(runningJobs);
			}
			QueuedData queuedData = TableNameHandler.getQueuedData();
			Map updateMap  = queuedData.getUpdateMapForSession(TableNameHandler.getSession());
			LOGGER.log(Level.FINE, "Update map for session {0} is : {1}", new Object[]{session.toString(),updateMap});
			if(updateMap != null)
			{
				IQueueManager qm = ProxyFactory.getInstance().getIQueueManager();
				qm.update(updateMap);
			}
		}
	}

	@Override
	public Map getUpdateMap() throws Exception {
		Object mutex = TableNameHandler.getLockObject();
		Map map = null;
		synchronized(mutex)
		{
			QueuedData queuedData = TableNameHandler.getQueuedData();
			// Drains the pending times of all sessions, not just one, so each entry is returned
			// only once.
			map = queuedData.getUpdateMap();
			LOGGER.log(Level.FINE,"update map is : "+map);
		}
		return map;
	}
}
