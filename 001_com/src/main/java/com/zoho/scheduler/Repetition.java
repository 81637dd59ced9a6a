/*
 * Keeps a repetition's fields in a ValueStore under column names such as SCHEDULE_NAME,
 * SCHEDULE_ID, USER_ID and SCHEMAID, and every setter marks the value as changed. validateForAdd
 * and validateForUpdate refuse work in read-only mode and report whether anything changed; add
 * also requires a name. The user and schema getters give 0 when unset.
 */
package com.zoho.scheduler;

import com.adventnet.sas.provisioning.Configuration;

import java.util.Map;

/**
 * A named schedule, stored as a Schedule row plus a Periodic or Calendar row. A common repetition
 * belongs to no user and is stored with USER_ID and SCHEMAID 0.
 */
public abstract class Repetition
{
	/**
	 * Its changedValues map is what validateForAdd and validateForUpdate check for pending work.
	 */
	ValueStore valueStore = new ValueStore();

	/**
	 * Every entry goes into both maps, so an object rebuilt from a map counts all its values as
	 * changed and validateForAdd returns true for any non-empty map that has a name.
	 */
	Repetition(Map<String, Object> map)
	{
		valueStore.values.putAll(map);
		valueStore.changedValues.putAll(map);
	}

	public Repetition(String repetitionName)
	{
		// Names that are only whitespace, such as "  ", are refused too.
		if(repetitionName == null || repetitionName.trim().length() == 0)
		{
			throw new IllegalArgumentException("Repetition name cannot be null/empty");
		}
		valueStore.set("SCHEDULE_NAME", repetitionName);
	}

	public String getRepetitionName()
	{
		return (String) valueStore.get("SCHEDULE_NAME");
	}

	void setScheduleID(Long scheduleID)
	{
		valueStore.set("SCHEDULE_ID", scheduleID);
	}

	Long getScheduleID()
	{
		return (Long) valueStore.get("SCHEDULE_ID");
	}

	public void setIsCommon(boolean isCommon)
	{
		valueStore.set("IS_COMMON", isCommon);
	}

	public boolean getIsCommon()
	{
		Boolean isCommon = (Boolean) valueStore.get("IS_COMMON");
		// An unset IS_COMMON reads as false rather than failing on unboxing.
		return isCommon != null && isCommon;
	}

	void setUserID(Long userID)
	{
		valueStore.set("USER_ID", userID);
	}

	public long getUserID()
	{
		Long userID = (Long) valueStore.get("USER_ID");
		return userID == null ? 0 : userID;
	}

	void setSchemaID(Long schemaID)
	{
		valueStore.set("SCHEMAID", schemaID);
	}

	public long getSchemaID()
	{
		Long schemaID = (Long) valueStore.get("SCHEMAID");
		return schemaID == null ? 0 : schemaID;
	}

	boolean validateForAdd()
	{
		if(Configuration.isAppReadOnly)
		{
			throw new IllegalArgumentException("cannot add repetition in read only mode");
		}
		if(getRepetitionName() == null)
		{
			throw new IllegalArgumentException("SCHEDULE_NAME is not set, this is mandatory for any Repetition");
		}
		// Through the public constructor SCHEDULE_NAME is always among the changes, so this
		// returns true there; only a map-built object with an empty map gives false.
		return valueStore.changedValues.size() > 0;
	}

	boolean validateForUpdate()
	{
		if(Configuration.isAppReadOnly)
		{
			throw new IllegalArgumentException("cannot update repetition in read only mode");
		}
		return valueStore.changedValues.size() > 0;
	}

	static void validateForDelete()
	{
		if(Configuration.isAppReadOnly)
		{
			throw new IllegalArgumentException("cannot delete repetition in read only mode");
		}
	}

	@Override
	public String toString()
	{
		// For example <com.zoho.scheduler.SomeRepetition SCHEDULE_NAME="n"/>, since each stored
		// value begins with a space.
		return "<" + getClass().getName() + valueStore.toString() + "/>";
	}
}
