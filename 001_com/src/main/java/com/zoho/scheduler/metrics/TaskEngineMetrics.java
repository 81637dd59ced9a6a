/*
 * Holds one queue's counters in two Metrics objects, over JobStats and RepetitionStats, each made
 * once and handed out by its getter.
 */
package com.zoho.scheduler.metrics;

import com.zoho.metrics.Metrics;

/**
 * The job and repetition counters of one queue.
 */
public class TaskEngineMetrics
{
	private final Metrics<JobStats> jobStats = new Metrics<JobStats>(JobStats.class);
	private final Metrics<RepetitionStats> repetitionStats = new Metrics<RepetitionStats>(RepetitionStats.class);

	public Metrics<JobStats> getJobStats()
	{
		return jobStats;
	}

	public Metrics<RepetitionStats> getRepetitionStats()
	{
		return repetitionStats;
	}
}
