package com.zoho.scheduler;

import java.util.Map;

/**
 * A job that runs once at its time of execution (at once when unset or past) and is then removed,
 * unless it fails and has a retry repetition.
 */
public class OneTimeJob extends Job
{
	OneTimeJob(Map<String, Object> map)
	{
		super(map);
	}

	public OneTimeJob(long jobID)
	{
		super(jobID);
	}

	public OneTimeJob(long jobID, String className)
	{
		super(jobID, className);
	}

	public OneTimeJob(long jobID, String className, long timeOfExecution)
	{
		super(jobID, className);
		setTimeOfExecution(timeOfExecution);
	}
}
