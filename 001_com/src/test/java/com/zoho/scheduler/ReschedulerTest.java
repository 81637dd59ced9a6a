/*
 * Checks how Rescheduler computes next run times for periodic and calendar repetitions, and when
 * it answers -1 for no further run. Most cases use a previous run in 2031, all in UTC, so the
 * expected times are fixed dates. The one case from "now" only checks that the result lies within
 * a day and at the right time of day.
 */
package com.zoho.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

/**
 * The schedule-time rules: periodic and calendar repetitions, after a previous run in the future
 * so that the results do not depend on today's date.
 */
class ReschedulerTest
{
	/**
	 * The Z suffix makes the text parse as UTC, so results do not depend on the machine's zone.
	 */
	private static long utc(String dateTime)
	{
		return ZonedDateTime.parse(dateTime + "Z").toInstant().toEpochMilli();
	}

	/**
	 * Builds a calendar repetition of the given type at hours:minutes:00, with its zone set to UTC
	 * in the value store.
	 */
	private static CalendarRepetition calendar(CalendarRepetition.RepetitionType type, int hours, int minutes)
	{
		CalendarRepetition c = new CalendarRepetition("cal");
		c.setRepetitionType(type);
		c.setExecutionTime(hours, minutes, 0);
		c.valueStore.set("TZ", "UTC");
		return c;
	}

	@Test
	void periodicStartsAtStartDateThenEveryPeriodUntilEndDate()
	{
		PeriodicRepetition p = new PeriodicRepetition("per");
		// Periodicity is in seconds: 600 s, which the assertions below add as 600 * 1000 ms.
		p.setPeriodicity(600);
		long start = utc("2031-01-01T00:00:00");
		p.setStartDate(start);
		p.setEndDate(start + 1800 * 1000L);
		// With no previous run (-1), the first run is the start date.
		assertEquals(start, Rescheduler.getNextExecutionTime(p, -1));
		assertEquals(start + 600 * 1000L, Rescheduler.getNextExecutionTime(p, start));
		// From 1500 s the next run would fall at 2100 s, past the 1800 s end date, so the answer
		// is -1.
		assertEquals(-1, Rescheduler.getNextExecutionTime(p, start + 1500 * 1000L));
	}

	@Test
	void dailyRunsAtItsTimeInItsZoneAndSkipsDays()
	{
		CalendarRepetition c = calendar(CalendarRepetition.RepetitionType.DAILY, 9, 0);
		c.valueStore.set("TZ", "Asia/Kolkata");
		long now = System.currentTimeMillis();
		// Computed from now, so only its range and its time of day can be checked.
		long first = Rescheduler.getNextExecutionTime(c, -1);
		assertTrue(first > now && first <= now + 86400000L, "first run within a day: " + first);
		// Kolkata is UTC+5:30, so 09:00 there is 03:30 UTC, or 12600 seconds into the UTC day.
		assertEquals(3 * 3600 + 30 * 60, first / 1000 % 86400, "09:00 in Kolkata is 03:30 UTC");

		c = calendar(CalendarRepetition.RepetitionType.DAILY, 8, 0);
		c.setSkipFrequency(3);
		// A skip frequency of 3 puts the next run three days after 1 January 2031, on the 4th.
		assertEquals(utc("2031-01-04T08:00:00"), Rescheduler.getNextExecutionTime(c, utc("2031-01-01T08:00:00")));
	}

	@Test
	void weeklyRunsOnItsDaysEverySecondWeek()
	{
		CalendarRepetition c = calendar(CalendarRepetition.RepetitionType.WEEKLY, 10, 0);
		c.setDaysOfWeek(2, 6); // Monday and Friday
		c.setSkipFrequency(2);
		// 6 January 2031 is a Monday, so the next run is that week's Friday, the 10th.
		assertEquals(utc("2031-01-10T10:00:00"), Rescheduler.getNextExecutionTime(c, utc("2031-01-06T10:00:00")));
		// From Friday the 10th the week of the 13th is skipped, so the next run is Monday the
		// 20th.
		assertEquals(utc("2031-01-20T10:00:00"), Rescheduler.getNextExecutionTime(c, utc("2031-01-10T10:00:00")));
	}

	@Test
	void monthlyByWeekdayOfWeekAndByDateFromMonthEnd()
	{
		CalendarRepetition c = calendar(CalendarRepetition.RepetitionType.MONTHLY, 9, 0);
		c.setDaysOfWeek(3); // Tuesday
		c.valueStore.set("WEEK", 2L); // second week of the month
		// 14 January 2031 is the second Tuesday. February's Tuesdays fall on the 4th and 11th, so
		// the next run is the 11th.
		assertEquals(utc("2031-02-11T09:00:00"), Rescheduler.getNextExecutionTime(c, utc("2031-01-14T09:00:00")));

		c = calendar(CalendarRepetition.RepetitionType.MONTHLY, 23, 0);
		c.valueStore.set("DATE_OF_MONTH", 1);
		c.valueStore.set("USE_DATE_IN_REVERSE", true);
		// Date 1 counted from the month's end is the last day. February 2031 has 28 days.
		assertEquals(utc("2031-02-28T23:00:00"), Rescheduler.getNextExecutionTime(c, utc("2031-01-31T23:00:00")));
	}

	@Test
	void yearlyOnLeapDayAndRunOnceStops()
	{
		CalendarRepetition c = calendar(CalendarRepetition.RepetitionType.YEARLY, 6, 30);
		c.valueStore.set("MONTH_OF_YEAR", 2);
		c.valueStore.set("DATE_OF_MONTH", 29);
		// 2031 has no 29 February, so the next run falls in the leap year 2032.
		assertEquals(utc("2032-02-29T06:30:00"), Rescheduler.getNextExecutionTime(c, utc("2031-01-01T00:00:00")));

		c.valueStore.set("RUN_ONCE", true);
		// With RUN_ONCE set, no run follows the one already made.
		assertEquals(-1, Rescheduler.getNextExecutionTime(c, utc("2032-02-29T06:30:00")));
	}

	@Test
	void finishedOneTimeJobAndJobOfDeletedRepetitionAreNotRescheduled() throws Exception
	{
		QueuedJob oneTime = new QueuedJob(1, 0, 11, 0, 5, 1, 0, null, false);
		oneTime.setExecutionStatus(true);
		// A one-time job whose execution status is set is not scheduled again.
		assertEquals(-1, Rescheduler.getNextScheduleTime(oneTime));

		QueuedJob repetitive = new QueuedJob(1, 0, 12, 7, 5, 1, 0, null, false);
		repetitive.setRescheduleFlag(false);
		// With its reschedule flag cleared, the repetitive job gets -1.
		assertEquals(-1, Rescheduler.getNextScheduleTime(repetitive));
	}
}
