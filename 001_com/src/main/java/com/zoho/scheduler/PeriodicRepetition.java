/*
 * Holds the settings for a schedule that repeats at a fixed interval, all kept in the inherited
 * valueStore under column names: TIME_PERIOD, START_DATE, END_DATE and SCHEDULE_MODE. The
 * reschedule policy is stored as its enum ordinal. Validation checks the interval against
 * SGServiceInitializer.maxPeriodicity and checks the end date against the start date and the
 * current time. toJSON gives a readable summary of these settings.
 */
package com.zoho.scheduler;

import java.util.Map;

import org.json.JSONObject;

public class PeriodicRepetition extends Repetition {
	
	/**
	 * Stored values are ordinals, so reordering these constants changes the meaning of values
	 * already saved.
	 */
	public static enum ReschedulePolicy
	{
		EXECUTION_START_TIME,
		EXECUTION_FINISH_TIME;
	}
	
	/**
	 * Builds from an existing value map and skips the default SCHEDULE_MODE that the public
	 * constructor sets.
	 */
	PeriodicRepetition(Map<String, Object> map) {
		super(map);
	}

	public PeriodicRepetition(String scheduleName) {
		super(scheduleName);
		
		//DEFAULT VALUES
		valueStore.set("SCHEDULE_MODE",ReschedulePolicy.EXECUTION_FINISH_TIME.ordinal());
	}
	
	private void validatePeriodicity(int seconds)
	{
		// The interval is rejected when it is below SGServiceInitializer.maxPeriodicity. That
		// value is a lower bound here.
		if(seconds < SGServiceInitializer.maxPeriodicity)
		{
			throw new IllegalArgumentException("Periodicity ["+seconds+"] cannot be less than "+SGServiceInitializer.maxPeriodicity + " seconds");
		}
	}

	public void setStartDate(Long startDate) {
		valueStore.set("START_DATE",startDate);
	}

	public Long getStartDate() {
		Long time = (Long)valueStore.get("START_DATE");
		return (time == null) ? null : time;
	}

	public void setEndDate(Long endDate) {
		valueStore.set("END_DATE",endDate);
	}

	public Long getEndDate() {
		Long time  = (Long)valueStore.get("END_DATE");
		return (time == null) ? null : time;
	}

	public void setPeriodicity(int seconds) {
		validatePeriodicity(seconds);
		valueStore.set("TIME_PERIOD",seconds);
	}

	public Integer getPeriodicity() {
			return (Integer)valueStore.get("TIME_PERIOD");
	}

	public void setReschedulePolicy(ReschedulePolicy scheduleMode) {
		valueStore.set("SCHEDULE_MODE",scheduleMode.ordinal());
	}

	public ReschedulePolicy getReschedulePolicy()  {
		// Throws if SCHEDULE_MODE is unset (null unboxing) or out of range.
		return ReschedulePolicy.values() [(Integer)valueStore.get("SCHEDULE_MODE")];
	}
	
	private void validateStartAndEndDate()
	{
		Long sd = getStartDate();
		Long ed = getEndDate();

		// An end date equal to the start date is allowed. Both checks are skipped when a date is
		// null.
		if(sd != null && ed != null && (ed < sd))
		{
			throw new IllegalArgumentException("In a Periodic schedule, EndDate cannot be less than StartDate.");
		}
		if(ed != null && ed < System.currentTimeMillis())
		{
			throw new IllegalArgumentException("In a Periodic schedule, EndDate cannot be less than currentTime.");
		}
	}
	
	@Override
	boolean validateForAdd()
	{
		if(super.validateForAdd())
		{
			// The interval must have been set on this object. A value that only came from the
			// constructor map does not count.
			if(!(valueStore.changedValues.containsKey("TIME_PERIOD")))
			{
				throw new IllegalArgumentException("Periodicity is a mandatory attribute for Periodic Schedule but it is not set here.");
			}
			validatePeriodicity(getPeriodicity());
			validateStartAndEndDate();
			return true;
		}
		return false;
	}

	@Override
	boolean validateForUpdate()
	{
		// The interval is not checked again on update, because setPeriodicity already checks it
		// whenever it changes.
		if(super.validateForUpdate())
		{
			validateStartAndEndDate();
			return true;
		}
		return false;	
	}

	public JSONObject toJSON() throws Exception
	{
		JSONObject config = new JSONObject();
		config.put("periodicity",getPeriodicity());
		// A missing date is written as 0 rather than being left out.
		config.put("startDate",getStartDate()!=null?getStartDate().longValue():0L);
		config.put("endDate",getEndDate()!=null?getEndDate().longValue():0L);
		config.put("reschedulePolicy",getReschedulePolicy().name());
		return config;
	}
}
