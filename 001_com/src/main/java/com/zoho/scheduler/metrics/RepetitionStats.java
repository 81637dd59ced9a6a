package com.zoho.scheduler.metrics;

/**
 * One counter per repetition operation of a queue.
 */
public enum RepetitionStats
{
	addPeriodic,
	addCalendar,
	updatePeriodic,
	updateCalendar,
	deleteRepetition,
	getPeriodic,
	getCalendar,
	getRepetition,
}
