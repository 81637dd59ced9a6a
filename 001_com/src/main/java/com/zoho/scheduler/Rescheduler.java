package com.zoho.scheduler;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Schedule times of repetitions, in milliseconds. -1 means there is no further run.
 */
public class Rescheduler
{
	private static final Logger LOGGER = Logger.getLogger(Rescheduler.class.getName());

	/**
	 * The next time of a job that has just run, from its repetition, or from its retry repetition
	 * when it failed and has one. -1 for a one-time job that is done, or when the job's repetition
	 * was deleted while it ran.
	 */
	public static long getNextScheduleTime(QueuedJob job) throws Exception
	{
		if(!job.getRescheduleFlag())
		{
			return -1;
		}
		Long scheduleID = job.getScheduleID();
		if(!job.getExecutionStatus() && job.getRetryScheduleID() != null)
		{
			scheduleID = job.getRetryScheduleID();
		}
		if(scheduleID == null || scheduleID == 0)
		{
			return -1;
		}
		Repetition rep = ProxyFactory.getInstance().getIRepetitionConfig().getRepetition(scheduleID);
		long next;
		if(rep instanceof PeriodicRepetition)
		{
			PeriodicRepetition periodic = (PeriodicRepetition) rep;
			long reference = periodic.getReschedulePolicy() == PeriodicRepetition.ReschedulePolicy.EXECUTION_START_TIME
					? job.getJobStartTime() : job.getJobFinishTime();
			next = getNextExecutionTime(periodic, reference > 0 ? reference : System.currentTimeMillis());
		}
		else
		{
			next = getNextExecutionTime((CalendarRepetition) rep, job.getTimeOfExecution());
		}
		LOGGER.log(Level.FINE, "Next schedule time of job {0} from repetition {1} is {2}", new Object[]{job.getJobID(), rep.getRepetitionName(), next});
		return next;
	}

	/**
	 * The first run of a new job: as getNextExecutionTime with no previous run.
	 */
	public static long getFirstScheduleTime(Repetition rep) throws Exception
	{
		if(rep instanceof PeriodicRepetition)
		{
			return getNextExecutionTime((PeriodicRepetition) rep, -1);
		}
		return getNextExecutionTime((CalendarRepetition) rep, -1);
	}

	/**
	 * With referenceTime -1, the start date if it is still ahead, else now; otherwise one period
	 * after referenceTime. -1 once the end date is passed.
	 */
	public static long getNextExecutionTime(PeriodicRepetition rep, long referenceTime)
	{
		long now = System.currentTimeMillis();
		long next;
		if(referenceTime == -1)
		{
			Long startDate = rep.getStartDate();
			next = (startDate != null && startDate > now) ? startDate : now;
		}
		else
		{
			next = referenceTime + rep.getPeriodicity() * 1000L;
		}
		Long endDate = rep.getEndDate();
		if(endDate != null && endDate > 0 && next > endDate)
		{
			return -1;
		}
		return next;
	}

	/**
	 * The first calendar time after now and after lastTime (the previous scheduled time, -1 for
	 * none). SKIP_FREQUENCY periods are counted from the period of lastTime, or of now.
	 */
	public static long getNextExecutionTime(CalendarRepetition rep, long lastTime)
	{
		if(lastTime != -1 && rep.getFlag("RUN_ONCE"))
		{
			return -1;
		}
		CalendarRepetition.RepetitionType type = rep.getRepetitionType();
		String tz = rep.getTimeZone();
		ZoneId zone = (tz == null || tz.trim().length() == 0) ? ZoneId.systemDefault() : ZoneId.of(tz);
		long now = System.currentTimeMillis();
		long after = Math.max(now, lastTime);
		int skip = Math.max(1, rep.getInt("SKIP_FREQUENCY", 1));
		LocalTime timeOfDay = LocalTime.ofSecondOfDay(rep.getInt("TIME_OF_DAY", 0));
		int firstDayOfWeek = rep.getInt("FIRST_DAY_OF_WEEK", 1);

		LocalDate anchor = Instant.ofEpochMilli(lastTime == -1 ? now : lastTime).atZone(zone).toLocalDate();
		long anchorPeriod = getPeriod(type, anchor, firstDayOfWeek);
		LocalDate date = Instant.ofEpochMilli(after).atZone(zone).toLocalDate();
		// A yearly date such as 29 February comes round within four years of its period.
		for(int i = 0; i < 1470 * skip; i++, date = date.plusDays(1))
		{
			if((getPeriod(type, date, firstDayOfWeek) - anchorPeriod) % skip != 0 || !matches(rep, type, date))
			{
				continue;
			}
			long time = ZonedDateTime.of(date, timeOfDay, zone).toInstant().toEpochMilli();
			if(time > after)
			{
				return time;
			}
		}
		return -1;
	}

	private static long getPeriod(CalendarRepetition.RepetitionType type, LocalDate date, int firstDayOfWeek)
	{
		switch(type)
		{
			case WEEKLY:
				// Days counted from the first day of the week: 4 January 1970 was a Sunday (day 1).
				return Math.floorDiv(date.toEpochDay() - 3 - (firstDayOfWeek - 1), 7);
			case MONTHLY:
				return date.getYear() * 12L + date.getMonthValue() - 1;
			case YEARLY:
				return date.getYear();
			default:
				return date.toEpochDay();
		}
	}

	private static boolean matches(CalendarRepetition rep, CalendarRepetition.RepetitionType type, LocalDate date)
	{
		int day = date.getDayOfWeek().getValue() % 7 + 1;
		boolean dayInMask = (rep.getInt("DAY_OF_WEEK", 0) & (1 << (day - 1))) != 0;
		switch(type)
		{
			case DAILY:
				return true;
			case WEEKLY:
				return dayInMask;
			case YEARLY:
				if(date.getMonthValue() != rep.getInt("MONTH_OF_YEAR", 0))
				{
					return false;
				}
				// the day in the month as for MONTHLY
			default:
				int weeks = rep.getInt("WEEK", 0);
				if(weeks != 0)
				{
					return dayInMask && (weeks & (1 << ((date.getDayOfMonth() - 1) / 7))) != 0;
				}
				int dateOfMonth = rep.getInt("DATE_OF_MONTH", 0);
				if(rep.getFlag("USE_DATE_IN_REVERSE"))
				{
					dateOfMonth = date.lengthOfMonth() - dateOfMonth + 1;
				}
				return date.getDayOfMonth() == dateOfMonth;
		}
	}
}
