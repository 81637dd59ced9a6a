package com.zoho.scheduler;

/**
 * A class the scheduler runs: it is built through its no-argument constructor and given the id of
 * the job being run.
 */
public interface RunnableJob
{
	public void run(long jobID) throws Exception;
}
