package com.zoho.scheduler;

import java.util.Map;

/**
 * A repetition on calendar dates, at TIME_OF_DAY (seconds after midnight) in time zone TZ (the
 * server's zone when unset). Values are kept under their Calendar column names:
 * DAILY runs every day; WEEKLY on the days in the DAY_OF_WEEK mask (bit d-1 for day d,
 * 1 = Sunday ... 7 = Saturday); MONTHLY on DATE_OF_MONTH (counted from the month's end when
 * USE_DATE_IN_REVERSE, 1 being the last day), or, when WEEK is set, on the DAY_OF_WEEK days of
 * the weeks in the WEEK mask (bit w-1 for days 7(w-1)+1 to 7w of the month); YEARLY as MONTHLY,
 * in month MONTH_OF_YEAR (1 to 12). SKIP_FREQUENCY n runs every n-th day, week, month or year
 * (weeks starting on FIRST_DAY_OF_WEEK); RUN_ONCE stops after the first run.
 */
public class CalendarRepetition extends Repetition
{
	public static enum RepetitionType
	{
		DAILY,
		WEEKLY,
		MONTHLY,
		YEARLY;
	}

	CalendarRepetition(Map<String, Object> map)
	{
		super(map);
	}

	public CalendarRepetition(String repetitionName)
	{
		super(repetitionName);

		//DEFAULT VALUES
		valueStore.set("TIME_OF_DAY", 0);
		valueStore.set("DAY_OF_WEEK", 0);
		valueStore.set("WEEK", 0L);
		valueStore.set("DATE_OF_MONTH", 0);
		valueStore.set("MONTH_OF_YEAR", 0);
		valueStore.set("YEAR_OF_DECADE", 0);
		valueStore.set("SKIP_FREQUENCY", 1);
		valueStore.set("USE_DATE_IN_REVERSE", false);
		valueStore.set("FIRST_DAY_OF_WEEK", 1);
		valueStore.set("RUN_ONCE", false);
	}

	public void setRepetitionType(RepetitionType type)
	{
		valueStore.set("REPEAT_FREQUENCY", type.ordinal());
	}

	public RepetitionType getRepetitionType()
	{
		Integer type = (Integer) valueStore.get("REPEAT_FREQUENCY");
		return type == null ? null : RepetitionType.values()[type];
	}

	public void setExecutionTime(int hours, int minutes, int seconds)
	{
		if(hours < 0 || hours > 23 || minutes < 0 || minutes > 59 || seconds < 0 || seconds > 59)
		{
			throw new IllegalArgumentException("Invalid execution time [" + hours + ":" + minutes + ":" + seconds + "]");
		}
		valueStore.set("TIME_OF_DAY", hours * 3600 + minutes * 60 + seconds);
	}

	/**
	 * @param days days of the week, 1 = Sunday ... 7 = Saturday
	 */
	public void setDaysOfWeek(int... days)
	{
		int mask = 0;
		for(int day : days)
		{
			if(day < 1 || day > 7)
			{
				throw new IllegalArgumentException("Invalid day of week [" + day + "]");
			}
			mask |= 1 << (day - 1);
		}
		valueStore.set("DAY_OF_WEEK", mask);
	}

	public void setSkipFrequency(int skipFrequency)
	{
		if(skipFrequency < 1)
		{
			throw new IllegalArgumentException("Skip frequency [" + skipFrequency + "] cannot be less than 1");
		}
		valueStore.set("SKIP_FREQUENCY", skipFrequency);
	}

	int getInt(String key, int defaultValue)
	{
		Number value = (Number) valueStore.get(key);
		return value == null ? defaultValue : value.intValue();
	}

	boolean getFlag(String key)
	{
		return Boolean.TRUE.equals(valueStore.get(key));
	}

	String getTimeZone()
	{
		return (String) valueStore.get("TZ");
	}

	@Override
	boolean validateForAdd()
	{
		if(super.validateForAdd())
		{
			if(getRepetitionType() == null)
			{
				throw new IllegalArgumentException("RepetitionType is a mandatory attribute for Calendar Schedule but it is not set here.");
			}
			return true;
		}
		return false;
	}
}
