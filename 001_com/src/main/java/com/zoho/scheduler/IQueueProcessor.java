package com.zoho.scheduler;

import java.util.List;
import java.util.Map;

/**
 * Unlike the scheduler and queue manager interfaces, these methods carry no MarshallAnnotation
 * ids.
 */
public interface IQueueProcessor
{
	/**
	 * Submits a currently running job into available thread queue & gives the next job to be processed.
	 * @throws Exception 
	 */
	public void submitAndProcessNextJob(QueuedJob qJ) throws Exception;
	
	/**
	 * Submits the given queued jobs into the queue.
	 * @param qJs Queued jobs which are supposed to be added back into queue
	 * @param qi Queue the jobs belong to
	 * @throws Exception
	 */
	public void addAndGiveJob(List<QueuedJob> qJs, Queue qi) throws Exception;
	
	/**	 
	 * @return Queued job which is supposed to be given out as the next immediate job
	 * @throws Exception
	 */
	public QueuedJob getNextJob() throws Exception;
	
	/**
	 * Submits list of Job which should be given to Job Execer for execution
	 * @param qJs
	 * @throws Exception
	 */
	public void giveJob(List<QueuedJob> qJs) throws Exception;
	
	//QP session registration
	public void registerSession() throws Exception;
	
	/**
	 * Counterpart of registerSession.
	 */
	public void deRegisterSession() throws Exception;
	
	public Map getUpdateMap() throws Exception;

	/**
	 * Declares no checked exception. JobService.stop calls it and then goes on to close the client
	 * reader.
	 */
	public void setServerShutdown();
	
}
