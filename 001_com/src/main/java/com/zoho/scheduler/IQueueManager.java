/*
 * Declares the operations for one scheduler queue: creating a Queue and getting its Long id,
 * refreshing its jobs, updating it from a map, checking or stopping it, reading its thread count
 * and tolerance, and mapping between queue names and ids. Each method carries its own
 * MarshallAnnotation id. JobProcessor gets an instance for each queue id through ProxyFactory and
 * uses getNOOfThreads to size that queue's thread pool.
 */
package com.zoho.scheduler;

import java.util.Map;

public interface IQueueManager
{
	@MarshallAnnotation(id="q1")
	public Long create(Queue qi) throws Exception;
	
	@MarshallAnnotation(id="q2")
	public void refresh(Queue qi, boolean nextRefresh, long refreshSize) throws Exception;
	
	@MarshallAnnotation(id="q3")
	public void update(Map updateMap) throws Exception;
	
	@MarshallAnnotation(id="q4")
	public boolean isQueueActive() throws Exception;
	
	@MarshallAnnotation(id="q5")
	public void stopQueue() throws Exception;
	
	@MarshallAnnotation(id="q6")
	public int getNOOfThreads()  throws Exception;
	
	@MarshallAnnotation(id="q7")
	public int getTolerance() throws Exception;
	
	@MarshallAnnotation(id="q8")
	public void updateTolerance()  throws Exception;
	
	@MarshallAnnotation(id="q9")
	public Queue getQueueDetails() throws Exception;

	@MarshallAnnotation(id="q10")
	public Long getQueueID(String queueName, String queueType) throws Exception;

	@MarshallAnnotation(id="q11")
	public String getQueueName(String queueID) throws Exception;
	
}
