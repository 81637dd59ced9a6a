/*
 * Holds one queue's state in memory: a first-in-first-out list of waiting jobs, a map of running
 * jobs, a map from finished jobs to their next run time, and a refresh-pending flag. It has no
 * locking of its own; QueueProcessorImpl calls it under its shared lock. Jobs are keyed by job ID
 * and schema through QueuedJob's equals and hashCode. Draining the update map turns entries into
 * rounded time mapped to lists of query criteria strings.
 */
package com.zoho.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueuedData 
{
	private List<QueuedJob> jobList;
	private Map<QueuedJob,Long> updateMap;// job and rescheduling time
	private Map<QueuedJob,QueuedJob> runningJob;
	/**
	 * Package-private, and QueueProcessorImpl reads it directly.
	 */
	boolean isNotifiedForRefill = false;
	private static final Logger LOGGER = Logger.getLogger("com.zoho.scheduler");
	
	/**
	 * Length at which putInBuilder stops appending to a criteria string and starts a new one.
	 */
	private int maxAllowedLength = 1950;
	
	QueuedData()
	{
		jobList = new ArrayList<QueuedJob>();
		updateMap = new HashMap<QueuedJob,Long>();
		this.runningJob = new HashMap<QueuedJob,QueuedJob>();
	}
	
	boolean refillJobList(List<QueuedJob> list) throws Exception
	{
		boolean isJobsAdded = false;
		// If any job is still waiting, the whole batch is dropped and false is returned. Jobs
		// already running or awaiting an update are skipped, so a job is not dispatched twice.
		if(!isJobAvailable()){
			for(QueuedJob job : list)
			{
				if(!updateMap.containsKey(job) && !runningJob.containsKey(job))
				{
					isJobsAdded = true;
					LOGGER.log(Level.FINE,"Job added in Queue : {0} with JobID : {1}",new Object[]{job.getQueueID(),job.getJobID()});
					this.jobList.add(job);
				}
			}
		}
		return isJobsAdded;
	}
	
	void addInJobList(QueuedJob job) throws Exception
	{
		this.jobList.add(job);
	}
	
	void setNotifiedForRefresh(boolean value)
	{
		isNotifiedForRefill = value;
	}
	
	QueuedJob getNextJob() throws Exception
	{
		// Throws IndexOutOfBoundsException on an empty list. Callers check isJobAvailable first.
		return jobList.remove(0);
	}
	
	boolean isJobAvailable() throws Exception
	{
		return !jobList.isEmpty();
	}
	
	void addInUpdateMap(QueuedJob job,Long time) throws Exception
	{
		
		updateMap.put(job, time);
	}
	
	/**
	 * Removes every entry owned by the session, including those with a time of 0 or less, but only
	 * positive times go into the result. It returns null when the update map is empty, and an
	 * empty map when no entry matches.
	 */
	public Map getUpdateMapForSession(Session session) throws Exception
	{
		Map timeVsIdMap = new HashMap();
		if(updateMap.isEmpty())
			return null;
		Set set = updateMap.keySet();
		for(Iterator it = set.iterator();it.hasNext();)
		{
			QueuedJob job = (QueuedJob) it.next();
			if(!session.getSessionID().equals((job.getSessionID())))
				continue;
			Long time = updateMap.get(job);
			if(time > 0)
			{
				IQueueManager qm = ProxyFactory.getInstance().getIQueueManager();
				int tolerance = qm.getTolerance();
				Long roundedTime = getRoundedTime(time,tolerance);
				putInBuilder(timeVsIdMap,roundedTime,job);
			}
			it.remove();
		}
		return timeVsIdMap;
	}
	Map getUpdateMap() throws Exception
	{
		Map timeVsIdMap = new HashMap();
		if(updateMap.isEmpty())
			return null;
		Set set = updateMap.keySet();
		for(Iterator it = set.iterator();it.hasNext();)
		{
			QueuedJob job = (QueuedJob) it.next();
			Long time = updateMap.get(job);
			// A time of -1 from a failed or finished reschedule is dropped here without being
			// reported.
			if(time > 0)
			{
				IQueueManager qm = ProxyFactory.getInstance().getIQueueManager();
				int tolerance = qm.getTolerance();
				Long roundedTime = getRoundedTime(time,tolerance);
				putInBuilder(timeVsIdMap,roundedTime,job);
			}
			it.remove();
		}
		return timeVsIdMap;
	}
	
	void putInMap(Map timemap, Long roundTime,QueuedJob job) throws Exception 
	{
		List idList = (List) timemap.get(roundTime);
		if(idList == null)
		{
			idList = new ArrayList();
			timemap.put(roundTime,idList);
		}
		idList.add(job);
	}

	/**
	 * Each rounded time maps to a list of builders, with the newest at index 0. A criterion is
	 * ORed onto the head builder while that builder is shorter than 1950 characters. Otherwise a
	 * new builder is pushed to the front. So a builder of 1940 characters still takes one more
	 * criterion and can go past the limit.
	 */
	void putInBuilder(Map timemap, Long roundedTime,QueuedJob job) throws Exception 
	{
		List<StringBuilder> idList = (List) timemap.get(roundedTime);
		if(idList == null)
		{
			idList = new LinkedList<StringBuilder>();
			timemap	.put(roundedTime, idList);
			idList.add(0,new StringBuilder(getCriteriaString(job)));
		}
		else if(idList.get(0).length() < maxAllowedLength){
			StringBuilder builder= idList.get(0);
			builder.append(" OR ");
			builder.append(getCriteriaString(job));
		}
		else{
			idList.add(0,new StringBuilder(getCriteriaString(job)));
		}
		
		
	}

	private String getCriteriaString(QueuedJob job) throws Exception{
	    return "( JOB_ID=" + job.getJobID() + " AND SCHEMAID=" + job.getSchema() + " )";
	}

	/**
	 * Example with tolerance 300: time 1000 gives 3.33, rounded to 3, so 900. That is below 1000,
	 * so it becomes 900 + 150 = 1050. Time 1100 gives 3.67, rounded to 4, so 1200, which is kept.
	 * A tolerance of 0 returns the time unchanged.
	 */
	Long getRoundedTime(long time,int tolerance)
	{
		if(tolerance == 0)
			return time;
		double concatTime = time / (double)tolerance;
		long tempTime = Math.round(concatTime);
		long roundedTime = tempTime * tolerance ;
		roundedTime = roundedTime < time ? roundedTime + tolerance/2: roundedTime;
		return roundedTime;
	}
	
	void addInRunningJob(QueuedJob job) throws Exception
	{
		runningJob.put(job, job);
	}
	
	QueuedJob removeFromRunningJob(QueuedJob job) throws Exception
	{
		return runningJob.remove(job);
	}
	
	QueuedJob getFromRunningJob(QueuedJob job) throws Exception
	{
		return runningJob.get(job);
	}
	
	/* If job's notification is sent but after some time a new job gets added for same job task.
	 * This method is used to filter overlapping jobs.
	 * @return List of Jobs inserted into runningList, updateMap*/
	List<Long> getAllJobs(){
		// Running jobs are listed first, then jobs awaiting an update. A job held in both maps
		// appears twice.
		List<Long> jobs = new ArrayList<Long>();
		
		for(Map.Entry<QueuedJob, QueuedJob> entry:runningJob.entrySet()){
			QueuedJob job = entry.getKey();
			jobs.add(job.getJobID());
		}
		
		for(Map.Entry<QueuedJob, Long> entry:updateMap.entrySet()){
			QueuedJob job = entry.getKey();
			jobs.add(job.getJobID());
		}
		
		return jobs;
	}
}
