/*
 * Runs a queued job inside an instrumentation request so each execution is recorded. It starts
 * instrumentation, fills the current request with the job's class, user, domain, queue, job id and
 * run time, runs the job, and marks the request 200 or 500. When no current request exists, the
 * job runs without any of this.
 */
package com.zoho.scheduler.instrument;

import com.adventnet.sas.ds.SASThreadLocal;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.scheduler.Job;
import com.zoho.scheduler.JobWrapper;
import com.zoho.scheduler.QueuedJob;
import com.zoho.scheduler.RunnableJob;

public class WrappedJobWrapper extends JobWrapper {
	private Job job;
	public WrappedJobWrapper(QueuedJob job) {
		super(job);
		this.job=job;
	}
	@Override
	protected void invokeRunnableJob(RunnableJob task) throws Throwable
	{
		// Must come before getCurrentRequest, since it creates the request that the next line
		// reads.
		startInstrumentation();
		Request req=InstrumentManager.getCurrentRequest();
		if(req==null)
		{
			super.invokeRunnableJob(task);
			return;
		}
		req.setURL(job.getClassName());
		req.setUserId(SASThreadLocal.getUserId());
		try{
			// A failing domain-name lookup is swallowed so it cannot stop the job from running.
			req.setLoginName(SASThreadLocal.getDomainName());
		}
		catch(Exception e){}
		req.setCustomString(JobWrapper.getQueueName(((QueuedJob)job).getQueueID()));
		req.setCustomFieldID(job.getJobID());
		req.setCustomField2(job.getTimeOfExecution());
		req.setUrlGroupName(JobWrapper.getQueueName(((QueuedJob)job).getQueueID()));
		try{
			super.invokeRunnableJob(task);
			req.setResponseStatus(200);
			req.complete();
		}
		catch(Throwable th)
		{
			req.setResponseStatus(500);
			req.complete(th);
			// Rethrown so the caller still sees the failure after the 500 status is recorded.
			throw th;
		}
		finally {
			InstrumentManager.finishInstrumentation();
		}
		
	}
	private void startInstrumentation() throws Exception{
		InstrumentManager.startInstrumentation();
		Request req=InstrumentManager.getCurrentRequest();
		if(req!=null)
		{
			req.setRequestType(Request.requestType.SCHEDULE_REQUEST.ordinal());
		}
	}
}
