package com.zoho.scheduler.metrics;

/**
 * Scheduler counters summed over every queue of this server.
 */
public enum GlobalStats
{
	jobsAdded,
	jobsUpdated,
	jobsDeleted,
	jobsFetched,
	jobsDispatched,
	jobsRefreshed,
	repetitionAdded,
	repetitionUpdated,
}
