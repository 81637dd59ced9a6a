package com.zoho.scheduler;

/**
 * Told before and after each job run; registered through Listener elements of a schedule file.
 */
public interface ScheduleListener
{
	public void start(ScheduleJob job) throws Exception;

	public void complete(ScheduleJob job) throws Exception;
}
