package com.zoho.scheduler;

/**
 * Task id and job class name lookups in the TaskEngine_Task table of the current queue.
 */
public interface IJobExecutionHelper
{
	@MarshallAnnotation(id="h1")
	public String getClassName(Long taskID) throws Exception;

	/**
	 * Returns null when no task has this class name.
	 */
	@MarshallAnnotation(id="h2")
	public Long getTaskID(String className) throws Exception;
}
