package com.zoho.scheduler;

/**
 * The scheduler client side: runs the jobs the server gives and reports them back.
 */
public interface IClient
{
	public void submitJobToServer(QueuedJob job) throws Exception;

	public void processJobFromServer(QueuedJob job) throws Exception;

	public void createQueue(Queue queue) throws Exception;

	public Long getQueueIDFromServer(String queueName) throws Exception;

	public String getQueueNameFromServer(String queueID) throws Exception;
}
