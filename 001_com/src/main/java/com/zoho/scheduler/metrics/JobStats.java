/*
 * Named constants for scheduler job operations and outcomes: submits, updates, fetches, dispatch,
 * refreshes and failures.
 */
package com.zoho.scheduler.metrics;

public enum JobStats
{
	submitOneTimeJob,
	submitRepetitiveJob,
	updateOneTimeJob,
	updateRepetitiveJob,
	delete,
	fetchOneTimeJob,
	fetchRepetitiveJob,
	fetchJob,
	dispatch,
	refreshAdded,
	refreshExecuted,
	noOfJobsQueried,
	jobsExecutionFailed,
}
