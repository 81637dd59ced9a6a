/*
 * Base class for scheduled jobs, keeping every attribute in a ValueStore under string keys such as
 * JOB_ID, CLASS_NAME and SCHEDULED_TIME. The public constructors require a positive job id.
 * Getters return a fixed default when a key is absent: commissioned and admin status true, audit
 * flag false, timeout 0, scheduled time -1. Before an add, update or delete, the validate methods
 * throw if the application is in read-only mode. validateForAdd also insists that CLASS_NAME is
 * among the changed values. toJSON and toString expose the same stored values.
 */
package com.zoho.scheduler;

import com.adventnet.sas.provisioning.Configuration;

import java.util.Map;

import org.json.JSONObject;

public abstract class Job
{
	final static String RETRY_SCHEDULE_NAME = "RETRY_SCHEDULE_NAME";
	
	ValueStore valueStore = new ValueStore();

	/**
	 * Rebuilds a job from stored values: every entry goes into both values and changedValues, so a
	 * non-empty map makes validateForUpdate return true.
	 */
	Job(Map<String, Object> valuesMap)
	{
		valueStore.values.putAll(valuesMap);
		valueStore.changedValues.putAll(valuesMap);
	}

	public Job(long ID)
	{
		// Zero is rejected along with negatives, e.g. new Job(0) throws before anything is stored.
		if(ID <= 0)
		{
			throw new IllegalArgumentException("JobID ["+ID+"] cannot be less than or equal to zero.");
		}

		valueStore.set("JOB_ID", ID);
	}

	public Job(long ID, String className)
	{
		// this(ID) runs first, so a bad id throws before the class name is checked.
		this(ID);
		setClassName(className);
	}

	void setTaskID(Long ID)
	{
		valueStore.set("TASK_ID", ID);
	}

	Long getTaskID()
	{
		return (Long) valueStore.get("TASK_ID");
	}

	void validateString(String val, String error)
	{
		// trim() makes a whitespace-only value such as "   " count as empty.
		if(val == null || val.trim().length() == 0)
		{
			throw new IllegalArgumentException(error+" cannot be null/empty");
		}
	}
	//Setters and Getters	
	boolean getCommisionStatus()
	{
		// An unset flag reads as true, so a job counts as commissioned until false is stored.
		Object value = valueStore.get("IS_COMMISIONED");
		if(value == null)
		{
			return true;
		}

		return (Boolean)value;
	}

	void setCommisionStatus(boolean status)
	{
		valueStore.set("IS_COMMISIONED", status);
	}

	public void setClassName(String className)
	{
		validateString(className, "className ");

		valueStore.set("CLASS_NAME", className);
	}

	public String getClassName()
	{
		return (String) valueStore.get("CLASS_NAME");
	}

	public Long getJobID()
	{
		return (Long) valueStore.get("JOB_ID");
	}

	public void setAdminStatus(boolean status)
	{
		valueStore.set("ADMIN_STATUS", status);
	}

	public boolean getAdminStatus()
	{
		Object value = valueStore.get("ADMIN_STATUS");
		if(value == null)
		{
			return true;
		}

		return (Boolean)value;
	}

	public void setAuditFlag(boolean flag)
	{
		valueStore.set("AUDIT_FLAG", flag);
	}

	public boolean getAuditFlag()
	{
		Object value = valueStore.get("AUDIT_FLAG");
		if(value == null)
		{
			return false;
		}

		return (Boolean) value;
	}

	public void setTransactionTimeout(int txnTimeOut)
	{
		// -1 and 0 are accepted; anything lower, e.g. -2, throws.
		if(txnTimeOut < -1)
		{
			throw new IllegalArgumentException("Invalid value ["+txnTimeOut+"] specified for Transaction TimeOut");
		}

		valueStore.set("TRANSACTION_TIME", txnTimeOut);
	}

	public int getTransactionTimeout()
	{
		Object value = valueStore.get("TRANSACTION_TIME");
		if(value == null)
		{
			return 0;
		}

		return (Integer) value;
	}

	public long getTimeOfExecution()
	{
		Object value = valueStore.get("SCHEDULED_TIME");

		// -1 means no time was stored; setTimeOfExecution rejects negative times, so -1 cannot
		// collide with a real stored time.
		if(value == null)
		{
			return -1;
		}

		return (Long) value;
	}

	public void setTimeOfExecution(long time)
	{
		if(time < 0)
		{
			throw new IllegalArgumentException("Time of Execution ["+time+"] cannot be less than 0");
		}

		valueStore.set("SCHEDULED_TIME", time);
	}

	void setRetryScheduleID(Long jobID)
	{
		valueStore.set("RETRY_SCHEDULE_ID", jobID);
	}

	Long getRetryScheduleID()
	{
		return (Long) valueStore.get("RETRY_SCHEDULE_ID");
	}

	public void setRetryRepetition(String name)
	{
		valueStore.set(RETRY_SCHEDULE_NAME, name);
	}

	public String getRetryRepetition()
	{
		return (String) valueStore.get(RETRY_SCHEDULE_NAME);
	}

	void setSchema(long name)
	{
		valueStore.set("SCHEMAID", name);
	}

	Long getSchema()
	{
		return (Long)valueStore.get("SCHEMAID");
	}

	void setUserID(long ID)
	{
		valueStore.set("USER_ID", ID);
	}

	public Long getUserID()
	{
		return (Long) valueStore.get("USER_ID");
	}

	/**
	 * Returns false when nothing has changed, so callers can skip a write that would be empty.
	 */
	boolean validateForUpdate()
	{
		if(Configuration.isAppReadOnly)
		{
			throw new IllegalArgumentException("cannot update job in read only mode");
		}
		return valueStore.changedValues.size() > 0;
	}

	/**
	 * Three outcomes: read-only mode throws; changes without CLASS_NAME throw; otherwise the
	 * result is true only when something changed.
	 */
	boolean validateForAdd()
	{
		if(Configuration.isAppReadOnly)
		{
			throw new IllegalArgumentException("cannot add job in read only mode");
		}
		if(valueStore.changedValues.size() > 0)
		{
			if(valueStore.changedValues.containsKey("CLASS_NAME"))
			{
				return true;
			}
			throw new IllegalArgumentException("CLASS_NAME is not set, this is mandatory for any Job");
		}
		return false;		
	}

	static void validateForDelete()
	{
		if(Configuration.isAppReadOnly)
		{
			throw new IllegalArgumentException("cannot delete job in read only mode");
		}
	}

	static void validate()
	{
		if(Configuration.isAppReadOnly)
		{
			throw new IllegalArgumentException("Cannot perform operation in read only mode");
		}
	}

	/**
	 * Reads through the getters, so unset keys appear as their defaults, e.g. an unset scheduled
	 * time is written as -1 and isCommissioned as true.
	 */
	public JSONObject toJSON()
	{
		JSONObject wrap = new JSONObject();
		wrap.put("jobId", this.getJobID());
		wrap.put("className", this.getClassName());
		wrap.put("adminStatus", this.getAdminStatus());
		wrap.put("isCommissioned", this.getCommisionStatus());
		wrap.put("auditFlag", this.getAuditFlag());
		wrap.put("transactionTimeout", this.getTransactionTimeout());
		wrap.put("scheduledTime", this.getTimeOfExecution());
		wrap.put("retryScheduleName", this.getRetryRepetition());
		wrap.put("userId", this.getUserID());
		wrap.put("schemaId", this.getSchema());
		return wrap;
	}

	@Override
	public String toString()
	{
		// Uses the runtime subclass name, so each concrete job type prints under its own tag.
		String className = getClass().getName();
		StringBuilder wrap = new StringBuilder("<");

		wrap.append(className);
		wrap.append(valueStore.toString());
		wrap.append("/>");

		return wrap.toString();
	}
}
