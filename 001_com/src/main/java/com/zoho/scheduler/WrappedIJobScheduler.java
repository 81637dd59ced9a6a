/*
 * Decorates another IJobScheduler by forwarding each call to the wrapped scheduler and returning
 * its result. The only added behaviour is in the four submit methods. They set the commission
 * status of each given job to false before handing the jobs on, so the wrapped scheduler always
 * receives submitted jobs marked that way. Update, fetch, delete and schema methods pass through
 * without touching job state, so jobs given to the update methods keep whatever commission status
 * they already carry.
 */
package com.zoho.scheduler;

import java.util.List;

public class WrappedIJobScheduler implements IJobScheduler {
	
	/**
	 * The delegate for every call; it is set once by the constructor and never replaced, so a null
	 * delegate surfaces as NullPointerException on the first call.
	 */
	private IJobScheduler scheduler;
	
	public WrappedIJobScheduler(IJobScheduler scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * Delete methods pass the IDs straight through, and an empty jobIDs list is forwarded like any
	 * other.
	 */
	@Override
	public void delete(long jobID, long schemaID) throws Exception {
		scheduler.delete(jobID, schemaID);
	}

	@Override
	public void delete(List<Long> jobIDs, long schemaID) throws Exception {
		scheduler.delete(jobIDs, schemaID);
	}

	/**
	 * Fetched jobs come back exactly as the delegate returns them; no commission status is
	 * adjusted on read.
	 */
	@Override
	public Job fetchJob(long jobID, long schemaID) throws Exception {
		return scheduler.fetchJob(jobID, schemaID);
	}

	@Override
	public OneTimeJob fetchOneTimeJob(long jobID, long schemaID) throws Exception {
		return scheduler.fetchOneTimeJob(jobID, schemaID);
	}

	@Override
	public RepetitiveJob fetchRepetitiveJob(long jobID, long schemaID) throws Exception {
		return scheduler.fetchRepetitiveJob(jobID, schemaID);
	}

	/**
	 * Changes the caller's job objects in place before delegating, so the caller also sees status
	 * false afterwards. An empty list is still forwarded, and a null list throws in the loop
	 * before any delegation.
	 */
	@Override
	public void submitOneTimeJob(List<OneTimeJob> oneTimeJob) throws Exception {
		for(OneTimeJob job:oneTimeJob)
		{
			job.setCommisionStatus(false);
		}
		scheduler.submitOneTimeJob(oneTimeJob);
	}

	@Override
	public void submitOneTimeJob(OneTimeJob onetimeJob) throws Exception {
		onetimeJob.setCommisionStatus(false);
		scheduler.submitOneTimeJob(onetimeJob);
	}

	@Override
	public void submitRepetitiveJob(List<RepetitiveJob> repeatJob) throws Exception {
		for(RepetitiveJob job:repeatJob)
		{
			job.setCommisionStatus(false);
		}
		scheduler.submitRepetitiveJob(repeatJob);
	}

	@Override
	public void submitRepetitiveJob(RepetitiveJob repeatJob) throws Exception {
		repeatJob.setCommisionStatus(false);
		scheduler.submitRepetitiveJob(repeatJob);
	}

	/**
	 * Unlike submit, no status is reset, so the job reaches the wrapped scheduler with whatever
	 * status the caller set.
	 */
	@Override
	public void updateOneTimeJob(OneTimeJob onetimeJob) throws Exception {
		scheduler.updateOneTimeJob(onetimeJob);
	}

	@Override
	public void updateRepetitiveJob(RepetitiveJob repeatJob) throws Exception {
		scheduler.updateRepetitiveJob(repeatJob);
	}

	/**
	 * The list form also forwards the jobs as given, without touching any job's commission status.
	 */
	@Override
	public void updateRepetitiveJob(List<RepetitiveJob> repeatJob) throws Exception {
		scheduler.updateRepetitiveJob(repeatJob);
	}

	@Override
	public boolean isSchemaJobPresent(Long schemaID) throws Exception {
		return scheduler.isSchemaJobPresent(schemaID);
	}

	/**
	 * Both overloads forward sqid and schemaID in the same order; this one also passes the queue
	 * IDs unchanged.
	 */
	@Override
	public void deleteJobsForAccount(long sqid, List<Long> queueIDs, long schemaID) throws Exception {
		scheduler.deleteJobsForAccount(sqid, queueIDs, schemaID);
	}

	@Override
	public void deleteJobsForAccount(long sqid, long schemaID) throws Exception {
		scheduler.deleteJobsForAccount(sqid,schemaID);
	}

	@Override
	public Job fetchJob(String scheduleName, long sqid, long schemaID) throws Exception {
		return scheduler.fetchJob(scheduleName, sqid, schemaID);
	}

	@Override
	public void resetScheduleTimeForAllJobs(Repetition repetition) throws Exception {
		scheduler.resetScheduleTimeForAllJobs(repetition);
	}

	/**
	 * The Integer status is passed through unchanged, including null.
	 */
	@Override
	public void updateJobsCommisionStatusForAccount(long sqid, long schemaID, Integer isCommisionStatus) throws Exception {
		scheduler.updateJobsCommisionStatusForAccount(sqid, schemaID, isCommisionStatus);
	}

	@Override
	public void updateSchemaIDForUser(Long userID, Long oldSchemaID, Long newSchemaID) throws Exception {
		scheduler.updateSchemaIDForUser(userID, oldSchemaID, newSchemaID);
	}

	@Override
	public void updateSchemaID(Long oldschemaID, Long newschemaID) throws Exception {
		scheduler.updateSchemaID(oldschemaID, newschemaID);
	}

	@Override
	public void updateJobsCommisionStatusForSchema(long schemaID, Integer isCommisionStatus) throws Exception {
		scheduler.updateJobsCommisionStatusForSchema(schemaID, isCommisionStatus);		
	}

	@Override
	public void updateJobsCommisionStatusForSchema(long schemaID, boolean isCommisionedStatus, String className) throws Exception {
		scheduler.updateJobsCommisionStatusForSchema(schemaID, isCommisionedStatus, className);
	}

	@Override
	public void updateOneTimeJob(List<OneTimeJob> oneTimeJob) throws Exception {
		scheduler.updateOneTimeJob(oneTimeJob);		
	}

	/**
	 * Returns the delegate's list itself, without copying it at this layer.
	 */
	@Override
	public List<Job> fetchJob(long userID, long schemaID, List<Long> jobIDs) throws Exception {
		return scheduler.fetchJob(userID, schemaID, jobIDs);
	}

	@Override
	public List<Job> fetchJobsForCurrentUser(long userID, long schemaID) throws Exception {
		return scheduler.fetchJobsForCurrentUser(userID, schemaID);
	}

	@Override
	public void updateJobsCommisionStatusForAccount(long sqid, long schemaID, List<Long> queueIDs, Integer isCommisionStatus) throws Exception {
		scheduler.updateJobsCommisionStatusForAccount(sqid, schemaID, queueIDs, isCommisionStatus);
	}

	@Override
	public void updateJobsCommisionStatusForSchema(long schemaID, List<Long> queueIDs, Integer isCommisionStatus) throws Exception {
		scheduler.updateJobsCommisionStatusForSchema(schemaID, queueIDs, isCommisionStatus);
	}

	@Override
	public List<Long> isSchemaJobPresent(List<Long> schemaIds, String className) throws Exception {
		return scheduler.isSchemaJobPresent(schemaIds,className);		
	}

	/**
	 * The three strings are forwarded unchanged; this wrapper does not check className or
	 * serviceId.
	 */
	@Override
	public void migrateJob(String className, String destinationThreadPool, String serviceId) throws Exception {
		scheduler.migrateJob(className, destinationThreadPool, serviceId);
	}

	@Override
	public void updateJobsCommisionStatusForSchema(List<Long> schemaIds, boolean selected, String className) throws Exception
	{
		scheduler.updateJobsCommisionStatusForSchema(schemaIds, selected, className);
	}

	@Override
	public void updateJobsCommisionStatusForAccount(long sqid, long schemaID, long serviceId, Integer isCommisionStatus) throws Exception
	{
		scheduler.updateJobsCommisionStatusForAccount(sqid, schemaID, serviceId, isCommisionStatus);
	}

	@Override
	public void updateJobsCommisionStatusForSchema(long schemaID, long serviceId, Integer isCommisionStatus) throws Exception
	{
		scheduler.updateJobsCommisionStatusForSchema(schemaID, serviceId, isCommisionStatus);
	}

	@Override
	public void updateSchemaIDForUser(Long userID, Long oldSchemaID, Long newSchemaID, long serviceID) throws Exception
	{
		scheduler.updateSchemaIDForUser(userID, oldSchemaID, newSchemaID, serviceID);
	}

	@Override
	public void updateSchemaID(Long oldschemaID, Long newschemaID, long serviceID) throws Exception
	{
		scheduler.updateSchemaID(oldschemaID, newschemaID, serviceID);
	}
	
	@Override
	public void updateAdminStatusForSchemaJob(List<Long> schemaId, boolean status, String className) throws Exception
	{
		scheduler.updateAdminStatusForSchemaJob(schemaId, status, className);
	}
	
	@Override
	public void deleteSchemaJob(List<Long> schemaId, String className) throws Exception
	{
		scheduler.deleteSchemaJob(schemaId, className);
	}

	@Override
	public void updateSchemaJobRepetition(List<Long> schemaId, String className, String repName) throws Exception
	{
		scheduler.updateSchemaJobRepetition(schemaId, className, repName);
	}

	@Override
	public void updateJobsStatusForSchema(long schemaID, Integer isCommisionStatus) throws Exception {
		scheduler.updateJobsStatusForSchema(schemaID, isCommisionStatus);		
	}

	@Override
	public void updateJobsStatusForAccount(long userID, long schemaID, Integer isCommisionStatus) throws Exception {
		scheduler.updateJobsStatusForAccount(userID, schemaID, isCommisionStatus);		
	}

	@Override
	public void updateSchemaIDForAccount(Long userID, Long oldSchemaID, Long newSchemaID) throws Exception {
		scheduler.updateSchemaIDForAccount(userID, oldSchemaID, newSchemaID);		
	}

	@Override
	public void updateSchemaIDForJobs(Long oldschemaID, Long newschemaID) throws Exception {
		scheduler.updateSchemaID(oldschemaID, newschemaID);
	}
	
	@Override
	public int getJobsCountForCurrentUser(Long userID, Long schemaID) throws Exception
	{
		return scheduler.getJobsCountForCurrentUser(userID, schemaID);
	}
	
	/**
	 * limit and offset are passed through as given, with no range checks in this wrapper.
	 */
	@Override
	public List<Job> fetchJobsForCurrentUser(Long userID, Long schemaID, int limit, int offset) throws Exception
	{
		return scheduler.fetchJobsForCurrentUser(userID, schemaID, limit, offset);
	}

	/**
	 * Both class names are passed on without any check here.
	 */
	@Override
	public void updateClassName(String oldClassName, String newClassName) throws Exception {
		scheduler.updateClassName(oldClassName, newClassName);		
	}
}
