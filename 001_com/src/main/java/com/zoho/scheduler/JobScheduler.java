package com.zoho.scheduler;

import com.adventnet.sas.ds.SASThreadLocal;

import java.util.List;

/**
 * The JobScheduler is used in client side to submit, modify, fetch and delete the jobs of one
 * thread pool, on behalf of the user and schema of the calling thread.
 */
public class JobScheduler
{
	private IJobScheduler proxy = null;

	private JobScheduler(String threadPoolName) throws Exception
	{
		Object tmp = ProxyFactory.getInstance().getIJobScheduler(threadPoolName);
		// Every call through proxy passes through the rate limiter from JobService.
		proxy = (IJobScheduler) ProxyFactory.getInstance().getRateLimitedProxy(tmp, JobService.rateLimiter);
	}

	public static JobScheduler getInstance(String threadPoolName) throws Exception
	{
		return new JobScheduler(threadPoolName);
	}

	/**
	 * A job not yet owned (a new one) gets the calling user and schema; a fetched job keeps its own.
	 */
	private static void setOwner(Job job) throws Exception
	{
		if(job.getUserID() == null)
		{
			job.setUserID(SASThreadLocal.getUserId());
		}
		if(job.getSchema() == null)
		{
			job.setSchema(SASThreadLocal.getCustomerId());
		}
	}

	public void submitOneTimeJob(OneTimeJob job) throws Exception
	{
		job.validateForAdd();
		setOwner(job);
		proxy.submitOneTimeJob(job);
	}

	public void submitRepetitiveJob(RepetitiveJob job) throws Exception
	{
		job.validateForAdd();
		setOwner(job);
		proxy.submitRepetitiveJob(job);
	}

	public void submitRepetitiveJob(List<RepetitiveJob> jobs) throws Exception
	{
		if(jobs.isEmpty())
		{
			throw new IllegalArgumentException("Repetitive job list is empty");
		}
		for(RepetitiveJob job : jobs)
		{
			job.validateForAdd();
			setOwner(job);
		}
		proxy.submitRepetitiveJob(jobs);
	}

	public void updateOneTimeJob(OneTimeJob job) throws Exception
	{
		if(job.validateForUpdate())
		{
			setOwner(job);
			proxy.updateOneTimeJob(job);
		}
	}

	public void updateRepetitiveJob(RepetitiveJob job) throws Exception
	{
		if(job.validateForUpdate())
		{
			setOwner(job);
			proxy.updateRepetitiveJob(job);
		}
	}

	public void delete(long jobID) throws Exception
	{
		Job.validateForDelete();
		proxy.delete(jobID, SASThreadLocal.getCustomerId());
	}

	public Job fetchJob(long jobID) throws Exception
	{
		return proxy.fetchJob(jobID, SASThreadLocal.getCustomerId());
	}

	/**
	 * The job of the calling user that runs on the named repetition.
	 */
	public Job fetchJob(String repetitionName) throws Exception
	{
		return proxy.fetchJob(repetitionName, SASThreadLocal.getUserId(), SASThreadLocal.getCustomerId());
	}

	public List<Job> fetchJob(List<Long> jobIDs) throws Exception
	{
		return proxy.fetchJob(SASThreadLocal.getUserId(), SASThreadLocal.getCustomerId(), jobIDs);
	}

	public OneTimeJob fetchOneTimeJob(long jobID) throws Exception
	{
		return proxy.fetchOneTimeJob(jobID, SASThreadLocal.getCustomerId());
	}

	public RepetitiveJob fetchRepetitiveJob(long jobID) throws Exception
	{
		return proxy.fetchRepetitiveJob(jobID, SASThreadLocal.getCustomerId());
	}
}
