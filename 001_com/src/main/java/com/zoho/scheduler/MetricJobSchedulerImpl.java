/*
 * Counts scheduler operations and delegates each to JobSchedulerImpl. Every override bumps a
 * per-operation counter in the job stats from TableNameHandler and a matching global counter in
 * JobService.globalMetrics. Single-item calls and the submit calls count before delegating, so
 * they are counted even when the parent call throws. The list-based delete and update calls count
 * only after the parent call returns, and then once per element.
 */
package com.zoho.scheduler;

import com.zoho.scheduler.metrics.GlobalStats;
import com.zoho.scheduler.metrics.JobStats;

import java.util.List;

public class MetricJobSchedulerImpl extends JobSchedulerImpl {

	public MetricJobSchedulerImpl() throws Exception {
		super();
	}

	@Override
	public void delete(long jobID, long schemaID) throws Exception {
		TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.delete);
		JobService.globalMetrics.inc(GlobalStats.jobsDeleted);
		// The counters have already been bumped here, even if the delete below fails.
		super.delete(jobID, schemaID);
	}

	@Override
	public void delete(List<Long> jobIDs, long schemaID) throws Exception {
		super.delete(jobIDs, schemaID);
		// One increment pair per ID, so an empty list records nothing, and a failed bulk delete
		// records nothing.
		jobIDs.forEach(jobID -> {
			TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.delete);
			JobService.globalMetrics.inc(GlobalStats.jobsDeleted);
		});
	}

	@Override
	public Job fetchJob(long jobID, long schemaID) throws Exception {
		TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.fetchJob);
		JobService.globalMetrics.inc(GlobalStats.jobsFetched);
		return super.fetchJob(jobID, schemaID);
	}

	@Override
	public OneTimeJob fetchOneTimeJob(long jobID, long schemaID) throws Exception {
		TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.fetchOneTimeJob);
		JobService.globalMetrics.inc(GlobalStats.jobsFetched);
		return super.fetchOneTimeJob(jobID, schemaID);
	}

	@Override
	public RepetitiveJob fetchRepetitiveJob(long jobID, long schemaID) throws Exception {
		TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.fetchRepetitiveJob);
		JobService.globalMetrics.inc(GlobalStats.jobsFetched);
		return super.fetchRepetitiveJob(jobID, schemaID);
	}

	@Override
	public void submitOneTimeJob(List<OneTimeJob> list) throws Exception {
		// Counted once per call, not once per job in the list, unlike the list-based update and
		// delete methods.
		TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.submitOneTimeJob);
		JobService.globalMetrics.inc(GlobalStats.jobsAdded);
		super.submitOneTimeJob(list);
	}

	@Override
	public void submitRepetitiveJob(List<RepetitiveJob> list) throws Exception {
		TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.submitRepetitiveJob);
		JobService.globalMetrics.inc(GlobalStats.jobsAdded);
		super.submitRepetitiveJob(list);
	}

	@Override
	public void updateOneTimeJob(OneTimeJob job) throws Exception {
		TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.updateOneTimeJob);
		JobService.globalMetrics.inc(GlobalStats.jobsUpdated);
		super.updateOneTimeJob(job);
	}

	@Override
	public void updateOneTimeJob(List<OneTimeJob> jobs) throws Exception {
		super.updateOneTimeJob(jobs);
		// Runs only after the parent update succeeds. Three jobs add 3 to both counters.
		jobs.forEach(job -> {
			TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.updateOneTimeJob);
			JobService.globalMetrics.inc(GlobalStats.jobsUpdated);
		});
	}

	@Override
	public void updateRepetitiveJob(RepetitiveJob job) throws Exception {
		TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.updateRepetitiveJob);
		JobService.globalMetrics.inc(GlobalStats.jobsUpdated);
		super.updateRepetitiveJob(job);
	}

	@Override
	public void updateRepetitiveJob(List<RepetitiveJob> jobs) throws Exception {
		super.updateRepetitiveJob(jobs);
		jobs.forEach(job -> {
			TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.updateRepetitiveJob);
			JobService.globalMetrics.inc(GlobalStats.jobsUpdated);
		});
	}

	@Override
	public Job fetchJob(String scheduleName, long sqid, long schemaID) throws Exception {
		TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.fetchJob);
		JobService.globalMetrics.inc(GlobalStats.jobsFetched);
		return super.fetchJob(scheduleName, sqid, schemaID);
	}

	@Override
	public List<Job> fetchJob(long userID, long schemaID, List<Long> jobIDs) throws Exception {
		// The whole batch fetch counts as a single fetch, however many IDs are passed.
		TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.fetchJob);
		JobService.globalMetrics.inc(GlobalStats.jobsFetched);
		return super.fetchJob(userID, schemaID, jobIDs);
	}

	@Override
	public List<Job> fetchJobsForCurrentUser(long userID,long schemaID) throws Exception {
		TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.fetchJob);
		JobService.globalMetrics.inc(GlobalStats.jobsFetched);
		return super.fetchJobsForCurrentUser(userID,schemaID);
	}

	@Override
	public List<Long> isSchemaJobPresent(List<Long> schemaIds, String className) throws Exception {
		// This lookup is recorded under the fetchJob and jobsFetched counters.
		TableNameHandler.getTaskEngineMetrics().getJobStats().inc(JobStats.fetchJob);
		JobService.globalMetrics.inc(GlobalStats.jobsFetched);
		return super.isSchemaJobPresent(schemaIds, className);
	}
}
